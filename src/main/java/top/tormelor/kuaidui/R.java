package top.tormelor.kuaidui;

public final class R {
  private R() {}

  public static final class anim {
    public static int fade_smooth_in = 0x7f01001c;
    public static int fade_smooth_out = 0x7f01001d;

    private anim() {
    }
  }

  public static final class color {
    public static int accent_words = 0x7f05001b;
    public static int bg = 0x7f050022;
    public static int button_muted = 0x7f05002b;
    public static int dialog_bg = 0x7f050058;
    public static int dialog_button = 0x7f050059;
    public static int dialog_button_muted = 0x7f05005a;
    public static int dialog_message = 0x7f05005b;
    public static int dialog_title = 0x7f05005c;
    public static int divider = 0x7f050061;
    public static int nav_item_color = 0x7f0502f6;
    public static int on_primary = 0x7f0502f9;
    public static int price = 0x7f0502fa;
    public static int primary = 0x7f0502fb;
    public static int primary_pressed = 0x7f050300;
    public static int surface = 0x7f05030b;
    public static int surface_elevated = 0x7f05030c;
    public static int text = 0x7f050313;
    public static int text_secondary = 0x7f050314;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_btn_outline = 0x7f070079;
    public static int bg_btn_primary = 0x7f07007a;
    public static int bg_chat_bubble_me = 0x7f07007b;
    public static int bg_chat_bubble_other = 0x7f07007c;
    public static int bg_complaint_card = 0x7f07007d;
    public static int bg_product_card = 0x7f07007e;
    public static int ic_launcher_foreground = 0x7f070096;
    public static int ic_nav_home = 0x7f07009e;
    public static int ic_nav_mine = 0x7f07009f;
    public static int ic_nav_store = 0x7f0700a0;

    private drawable() {
    }
  }

  public static final class id {
    public static int announcementBody = 0x7f08004e;
    public static int announcementContainer = 0x7f08004f;
    public static int balanceView = 0x7f080059;
    public static int banReason = 0x7f08005a;
    public static int bindCode = 0x7f080060;
    public static int bindHint = 0x7f080061;
    public static int bindMsg = 0x7f080062;
    public static int bleConsole = 0x7f080063;
    public static int bleStatus = 0x7f080064;
    public static int bodyView = 0x7f080066;
    public static int bottomNav = 0x7f080068;
    public static int brandText = 0x7f08006d;
    public static int btnAbout = 0x7f08006e;
    public static int btnAccept = 0x7f08006f;
    public static int btnAuthorize = 0x7f080070;
    public static int btnBack = 0x7f080071;
    public static int btnBuy = 0x7f080072;
    public static int btnBuyActivation = 0x7f080073;
    public static int btnBuyPoints = 0x7f080074;
    public static int btnChangelog = 0x7f080075;
    public static int btnCheckAppUpdate = 0x7f080076;
    public static int btnCheckWatchUpdate = 0x7f080077;
    public static int btnClearLog = 0x7f080078;
    public static int btnCloseAnnouncement = 0x7f080079;
    public static int btnComplaint = 0x7f08007a;
    public static int btnContact = 0x7f08007b;
    public static int btnContactAuthor = 0x7f08007c;
    public static int btnContactPlatform = 0x7f08007d;
    public static int btnDecline = 0x7f08007e;
    public static int btnDisconnect = 0x7f08007f;
    public static int btnExit = 0x7f080080;
    public static int btnFaq = 0x7f080081;
    public static int btnFavorite = 0x7f080082;
    public static int btnGuide = 0x7f080083;
    public static int btnImage = 0x7f080084;
    public static int btnImport = 0x7f080085;
    public static int btnLogin = 0x7f080086;
    public static int btnLogout = 0x7f080087;
    public static int btnManualAuthWatch = 0x7f080088;
    public static int btnMyOrders = 0x7f080089;
    public static int btnNew = 0x7f08008a;
    public static int btnPickFile = 0x7f08008b;
    public static int btnPrivacy = 0x7f08008c;
    public static int btnRefreshOrders = 0x7f08008d;
    public static int btnRegister = 0x7f08008e;
    public static int btnReject = 0x7f08008f;
    public static int btnRetry = 0x7f080090;
    public static int btnSaveDeviceCode = 0x7f080091;
    public static int btnScan = 0x7f080092;
    public static int btnSend = 0x7f080093;
    public static int btnSupport = 0x7f080094;
    public static int btnTestComm = 0x7f080095;
    public static int btnUnbindWatch = 0x7f080096;
    public static int btnUpload = 0x7f080097;
    public static int btnUploadEssay = 0x7f080098;
    public static int btnUploadTeach = 0x7f080099;
    public static int btnWakeWatch = 0x7f08009a;
    public static int bubbleRoot = 0x7f08009b;
    public static int chkAgree = 0x7f0800ab;
    public static int closedHint = 0x7f0800b2;
    public static int commStatus = 0x7f0800b6;
    public static int composer = 0x7f0800b7;
    public static int consoleScroll = 0x7f0800ba;
    public static int cover = 0x7f0800c4;
    public static int coverLabel = 0x7f0800c5;
    public static int desc = 0x7f0800d2;
    public static int descView = 0x7f0800d3;
    public static int deviceList = 0x7f0800d9;
    public static int entitlementStatus = 0x7f0800f8;
    public static int expiredMsg = 0x7f0800fd;
    public static int fileLabel = 0x7f0800ff;
    public static int fragmentContainer = 0x7f08010d;
    public static int hintView = 0x7f08011c;
    public static int imageView = 0x7f080127;
    public static int imgSplashLogo = 0x7f080128;
    public static int importTipView = 0x7f08012a;
    public static int input = 0x7f08012e;
    public static int inputCategory = 0x7f08012f;
    public static int inputDeviceCode = 0x7f080130;
    public static int inputGrade = 0x7f080131;
    public static int inputIsbn = 0x7f080132;
    public static int inputName = 0x7f080133;
    public static int inputPass = 0x7f080134;
    public static int inputSubject = 0x7f080135;
    public static int inputTitle = 0x7f080136;
    public static int inputUser = 0x7f080137;
    public static int listBox = 0x7f080146;
    public static int loginForm = 0x7f080149;
    public static int loginHint = 0x7f08014a;
    public static int loginState = 0x7f08014b;
    public static int messagesBox = 0x7f080167;
    public static int metaView = 0x7f080168;
    public static int mineList = 0x7f08016a;
    public static int name = 0x7f08018b;
    public static int nav_home = 0x7f08018c;
    public static int nav_mine = 0x7f08018d;
    public static int nav_store = 0x7f08018e;
    public static int netHint = 0x7f080196;
    public static int orderHint = 0x7f0801b3;
    public static int orderList = 0x7f0801b4;
    public static int packList = 0x7f0801b8;
    public static int packageIdentityView = 0x7f0801b9;
    public static int pointsBalance = 0x7f0801c6;
    public static int pointsHint = 0x7f0801c7;
    public static int poweredBy = 0x7f0801ca;
    public static int previewImage = 0x7f0801cc;
    public static int price = 0x7f0801cd;
    public static int priceView = 0x7f0801ce;
    public static int productList = 0x7f0801cf;
    public static int qqGroupText = 0x7f0801d2;
    public static int scroll = 0x7f0801e3;
    public static int statusView = 0x7f080216;
    public static int storeHint = 0x7f080218;
    public static int subtitle = 0x7f08021c;
    public static int title = 0x7f08023d;
    public static int titleView = 0x7f08023f;
    public static int transferStats = 0x7f080245;
    public static int txtAgreement = 0x7f080251;
    public static int txtSplashFooter = 0x7f080252;
    public static int txtSplashTitle = 0x7f080253;
    public static int txtWarning = 0x7f080254;
    public static int versionText = 0x7f08025a;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_about = 0x7f0b001c;
    public static int activity_banned = 0x7f0b001d;
    public static int activity_changelog = 0x7f0b001e;
    public static int activity_complaint_chat = 0x7f0b001f;
    public static int activity_complaints = 0x7f0b0020;
    public static int activity_essay_upload = 0x7f0b0021;
    public static int activity_expired = 0x7f0b0022;
    public static int activity_main = 0x7f0b0023;
    public static int activity_my_orders = 0x7f0b0024;
    public static int activity_points_shop = 0x7f0b0025;
    public static int activity_product_detail = 0x7f0b0026;
    public static int activity_purchased_detail = 0x7f0b0027;
    public static int activity_simple_text = 0x7f0b0028;
    public static int activity_splash = 0x7f0b0029;
    public static int activity_teach_upload = 0x7f0b002a;
    public static int activity_user_agreement = 0x7f0b002b;
    public static int activity_watch_bind_auth = 0x7f0b002c;
    public static int fragment_home = 0x7f0b003d;
    public static int fragment_mine = 0x7f0b003e;
    public static int fragment_placeholder = 0x7f0b003f;
    public static int fragment_store = 0x7f0b0040;
    public static int include_powered_by = 0x7f0b0043;
    public static int item_complaint_bubble = 0x7f0b0044;
    public static int item_product = 0x7f0b0045;

    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_nav = 0x7f0d0000;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int announcement_body = 0x7f10001c;
    public static int announcement_ok = 0x7f10001d;
    public static int announcement_title = 0x7f10001e;
    public static int app_name = 0x7f10001f;
    public static int enter_app = 0x7f100032;
    public static int splash_sub = 0x7f1000aa;
    public static int splash_title = 0x7f1000ab;
    public static int tab_home = 0x7f1000ad;
    public static int tab_mine = 0x7f1000ae;
    public static int tab_store = 0x7f1000af;

    private string() {
    }
  }

  public static final class style {
    public static int TextAppearance_Kuaidui_DialogBody = 0x7f1101d3;
    public static int TextAppearance_Kuaidui_DialogTitle = 0x7f1101d4;
    public static int TextAppearance_Kuaidui_Nav = 0x7f1101d5;
    public static int Theme_Kuaidui = 0x7f11022a;
    public static int Theme_Kuaidui_AlertDialog = 0x7f11022b;
    public static int Theme_Kuaidui_MaterialAlertDialog = 0x7f11022c;
    public static int Theme_Kuaidui_Splash = 0x7f11022d;
    public static int Theme_Kuaidui_WindowAnim = 0x7f11022e;
    public static int Widget_Kuaidui_BottomNav = 0x7f110344;
    public static int Widget_Kuaidui_Button = 0x7f110345;
    public static int Widget_Kuaidui_Button_Accent = 0x7f110346;
    public static int Widget_Kuaidui_Button_Outlined = 0x7f110347;
    public static int Widget_Kuaidui_DialogButton_Negative = 0x7f110348;
    public static int Widget_Kuaidui_DialogButton_Positive = 0x7f110349;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 0x7f130000;

    private xml() {
    }
  }
}
