package cn.com.elrilix.www.wxapi;

/**
 * 微信登录/分享回调
 */
public class WXEntryActivity extends EntryActivity {
}
