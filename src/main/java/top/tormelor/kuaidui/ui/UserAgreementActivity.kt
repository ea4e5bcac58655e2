/*
 * Shows the service agreement and privacy text and gates acceptance on a checkbox. Checking the
 * box enables the accept button and hides the warning. Accepting records consent through AppPrefs,
 * starts SplashActivity with a flag saying the user has just agreed, fades between the screens,
 * and finishes this one. Declining closes this activity and the rest of the task.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import top.tormelor.kuaidui.databinding.ActivityUserAgreementBinding
import top.tormelor.kuaidui.net.AppPrefs

class UserAgreementActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserAgreementBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserAgreementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.txtAgreement.text = AGREEMENT_TEXT

        // Unchecking disables the button but leaves the warning as it is; only checking hides it.
        binding.chkAgree.setOnCheckedChangeListener { _, checked ->
            binding.btnAccept.isEnabled = checked
            if (checked) binding.txtWarning.visibility = View.GONE
        }

        binding.btnAccept.setOnClickListener {
            // The checkbox is checked again at click time rather than relying on the button's
            // enabled state, which the listener only changes when the box changes. An unchecked
            // click shows the warning and a toast and stores nothing.
            if (!binding.chkAgree.isChecked) {
                binding.txtWarning.visibility = View.VISIBLE
                Toast.makeText(this, "请先阅读并同意协议", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Consent is stored before the splash screen starts and before this activity finishes.
            AppPrefs.acceptPrivacy(this)
            // 返回启动页
            startActivity(Intent(this, SplashActivity::class.java).putExtra(SplashActivity.EXTRA_AFTER_AGREE, true))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }

        binding.btnDecline.setOnClickListener {
            // 不同意则退出应用
            finishAffinity()
        }
    }

    companion object {
        /**
         * 用户服务协议与隐私政策全文
         */
        val AGREEMENT_TEXT = """
用户服务协议与隐私政策（快对 AI · 2026 修订版）

一、协议概述
本《用户服务协议》及《隐私政策》是您与本应用运营品牌方 Brightleaf、技术支持方示例软件工作室（Powered by Orbis）之间，就使用「快对 AI」手机端、配套手表/手环快应用及相关云端服务所订立的协议。勾选同意并开始使用，即视为您已充分阅读、理解并同意本文件全部内容。

二、服务内容
快对 AI 主要提供：账号登录与会话、公告与版本更新、教辅/单词等商品浏览与购买、订单与售后、已购内容查看与收藏、蓝牙/互联连接智能手环并导入内容、设备码云端直推、传输记录等功能。具体功能以应用内实际展示为准。

三、权限说明
为实现上述功能，我们可能请求：
1. 网络访问：登录、商店、支付结果同步、公告、版本检查、云端传输与收藏同步。
2. 蓝牙与附近设备：扫描并连接手环，进行内容导入与互联通信。
3. 定位（部分系统要求）：仅用于 BLE 扫描合规，不会用于行踪追踪或画像。
4. 通知（可选）：设备绑定授权、传输结果等必要提醒。
您可在系统设置中随时关闭权限；关闭后对应功能可能不可用，但不影响您浏览本协议与基础说明页。

四、隐私与数据
1. 我们仅在业务必要范围内处理：账号标识、订单与支付状态、售后记录、设备码、传输与收藏相关业务数据。
2. 我们不会出售您的个人信息；不会将您的数据用于与本服务无关的广告投放。
3. 支付结果以支付平台与云端订单状态为准；请勿向他人泄露账号与验证码。
4. 收藏内容可能同步至已绑定的手环本地，便于离线查看；您可随时在手环端删除收藏。
5. 售后逻辑与 Orbis Hub 社区规则衔接：因自身原因一般不支持退款；恶意退款等行为经核实后，可能封禁本软件账号（不影响社区账号本身，以平台审核为准）。

五、用户责任
请合法、善意使用本服务；自行妥善保管账号、设备与设备码；不得将本服务用于违法违规、侵权或破坏系统安全的用途。未成年人请在监护人指导下使用。请勿对软件进行破解、篡改版权标识或传播盗版资源。

六、协议变更与适用法律
我们有权依法调整功能与本协议；重大变更将通过应用内公告等方式提示。您继续使用即视为接受更新后的条款。本协议适用中华人民共和国法律。疑问可通过应用内「关于」中的 QQ 交流群或客服链接联系。

运营品牌方：Brightleaf
技术支持：示例软件工作室 · Powered by Orbis

生效日期：2026年8月15日
感谢您选择快对 AI。
""".trimIndent()
    }
}
