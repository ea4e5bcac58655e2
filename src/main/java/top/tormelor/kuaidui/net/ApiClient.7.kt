package top.tormelor.kuaidui.net

/**
 * Only token is kept as a property; base is a plain parameter that only initializers can read.
 */
class ApiClient(base: String, private val token: String) {

    data class Product(val id: Int, val name: String, val isbn: String?, val price: Double, val coverUrl: String, val description: String, val productType: String)
    /**
     * isbn may be null here, as in Product; every other field is required.
     */
    data class Order(val id: Int, val outTradeNo: String, val amount: Double, val status: String, val productId: Int, val productName: String, val isbn: String?, val productType: String)
    data class PayLaunch(val outTradeNo: String, val payUrl: String, val qrcode: String, val provider: String, val status: String)
    data class PointsPackage(val id: String, val name: String, val price: Double, val points: Int)
    data class PointsInfo(val balance: Int, val uploadCost: Int, val packages: List<PointsPackage>)
    data class PointsBuyOrder(val outTradeNo: String, val amount: Double, val status: String, val points: Int, val packName: String)
}
