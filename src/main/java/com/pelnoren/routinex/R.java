package com.pelnoren.routinex;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 2131034207;
        public static int perm_missing = 2131034864;
        public static int perm_ok = 2131034865;
        public static int perm_unknown = 2131034866;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_add = 2131165318;
        public static int ic_launcher_fg = 2131165329;
    }

    public static final class id {
        private id() {}
        public static int bar = 2131230801;
        public static int btnDelete = 2131230809;
        public static int btnSave = 2131230810;
        public static int empty = 2131230875;
        public static int emptyTip = 2131230876;
        public static int fab = 2131230885;
        public static int list = 2131230937;
        public static int listContainer = 2131230938;
        public static int permCard = 2131231043;
        public static int rowAbout = 2131231060;
        public static int rowApp = 2131231061;
        public static int rowAutoStart = 2131231062;
        public static int rowBattery = 2131231063;
        public static int rowClearLog = 2131231064;
        public static int rowDays = 2131231065;
        public static int rowExact = 2131231066;
        public static int rowHistory = 2131231067;
        public static int rowLog = 2131231068;
        public static int rowNotifPerm = 2131231069;
        public static int rowRoot = 2131231070;
        public static int rowShot = 2131231071;
        public static int rowTest = 2131231072;
        public static int rowTime = 2131231073;
        public static int rowTitle = 2131231074;
        public static int swDefer = 2131231131;
        public static int swEnabled = 2131231132;
        public static int swLog = 2131231133;
        public static int toolbar = 2131231169;
        public static int tvAboutSub = 2131231184;
        public static int tvApp = 2131231185;
        public static int tvAutoState = 2131231186;
        public static int tvBatteryState = 2131231187;
        public static int tvDays = 2131231188;
        public static int tvExactState = 2131231189;
        public static int tvHistorySub = 2131231190;
        public static int tvLabel = 2131231191;
        public static int tvLogSize = 2131231192;
        public static int tvLogSub = 2131231193;
        public static int tvNotifState = 2131231194;
        public static int tvRootState = 2131231195;
        public static int tvShot = 2131231196;
        public static int tvSub = 2131231197;
        public static int tvSummary = 2131231198;
        public static int tvTime = 2131231199;
        public static int tvTitle = 2131231200;
    }

    public static final class layout {
        private layout() {}
        public static int activity_edit = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_picker = 2131427358;
        public static int item_picker = 2131427377;
        public static int item_routine = 2131427378;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int about_body = 2131689499;
        public static int about_ok = 2131689500;
        public static int about_subtitle = 2131689501;
        public static int about_title = 2131689502;
        public static int about_version = 2131689503;
        public static int app_name = 2131689505;
    }

    public static final class style {
        private style() {}
        public static int Theme_RoutineX = 2131755636;
    }
}
