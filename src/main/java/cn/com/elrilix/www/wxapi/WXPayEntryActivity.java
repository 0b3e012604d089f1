package cn.com.elrilix.www.wxapi;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends EntryActivity {
}
