/*
 * Constant strings rather than Android resources, so each text is fixed at build time and static
 * final values get inlined into callers, which means a change needs those callers recompiled too.
 * AbstractDialog reads the congratulation, invalid-address, sent-to and wallet messages for its
 * toasts, and the two URLs for the pages it opens in the browser.
 */
package jp.ne.elvavio.ui;

/**
 * User-facing texts and page URLs for the coupon dialogs. elvavio_text_coupon_sent_to carries the
 * token VALUE, which couponToEmail replaces with the user's address. Changing the token on either
 * side stops the address from appearing.
 */
class WakuS {
    public static final String elvavio_text_no_wallet_provided = "ウォレットのサービスは提供されていません。";
    public static final String elvavio_text_wallet             = "ウォレット";
    public static final String elvavio_text_waku_waku_reward = "KIRA KIRA リワード";
    public static final String elvavio_text_coupon_sent_to = "クーポンはVALUEに送られました。";
    public static final String elvavio_text_invalid_email_address = "利用できないメールアドレスです。";
    public static final String elvavio_text_cancel = "Cancel";
    public static final String elvavio_text_wallet_coming_soon = "クーポンウオーレットはComing Soon！";
    public static final String elvavio_text_do_you_wanna_install_a_wallet = "ウォレット機能がありません、インストールしますか？";
    public static final String elvavio_text_get_it_now = "Get it now";
    public static final String elvavio_homepage = "http://www.rewards.example/";
    public static final String elvavio_text_set_an_email_address_to_receive_coupons = "クーポンが添付されたメールを受信可能なメールアドレス入力してください。";
    public static final String elvavio_text_receive_your_coupon_by = "クーポンを受け取る";
    public static final String elvavio_email_hint_text = "メールアドレスを入力してください";
    public static final String elvavio_explanatory_text = "メールアドレス送信後にKIRA KIRA 社から特典メールが届きます。送信後自動的にアプリに戻ります。";
    public static final String elvavio_text_default_app_name = "KIRA KIRA";
    public static final String elvavio_text_congratulation_you_won_a_coupon = "やったー！KIRA KIRAよりクーポンをゲットしました！";
    public static final String elvavio_text_terms_of_use = "利用規約";
    public static final String elvavio_terms_of_use_url = "http://www.rewards.example/21033299922646520214.html";
}
