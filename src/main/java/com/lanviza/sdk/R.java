package com.lanviza.sdk;

public final class R {

    public static final class id {
        public static final int webview                 = 0x7f09011C;
        public static final int webViewContainer        = 0x7f09011B;
        public static final int hidden_container        = 0x7f09007C;
        public static final int hidden_button_1         = 0x7f09007A;
        public static final int hidden_button_2         = 0x7f09007B;
    }

    public static final class layout {
        public static final int activity_web_view_test  = 0x7f0B001F;
        public static final int hidden_views_test       = 0x7f0B003F;
    }

}
