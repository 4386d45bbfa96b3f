package com.fenvatra.connect.servicemanager;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int keyicon=0x7f020001;
        public static final int keyicon_grey=0x7f020002;
        public static final int keyicon_greyx=0x7f020003;
        public static final int screen=0x7f020004;
    }
    public static final class id {
        public static final int IdentName=0x7f060005;
        public static final int btnCancel=0x7f060009;
        public static final int btnSubmit=0x7f060008;
        public static final int lblIdentName=0x7f060004;
        public static final int lblpassword=0x7f060001;
        public static final int lbluniqueName=0x7f060006;
        public static final int password=0x7f060002;
        public static final int pnlIdentName=0x7f060003;
        public static final int signaturecapture_edittimedate_text=0x7f060000;
        public static final int uniqueName=0x7f060007;
    }
    public static final class layout {
        public static final int registration=0x7f030000;
    }
    public static final class string {
        public static final int activity_name=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int launcher_name=0x7f050002;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
