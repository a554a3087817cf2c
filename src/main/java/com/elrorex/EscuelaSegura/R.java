package com.elrorex.EscuelaSegura;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034701;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;
    }
    public static final class id {
        private id() {}

        public static int lee1 = 2131230945;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher2 = 2131492865;
        public static int ic_launcher3 = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class raw {
        private raw() {}

        public static int bateapi = 2131623936;
        public static int bub1 = 2131623937;
        public static int bub2 = 2131623938;
        public static int c01 = 2131623939;
        public static int c02 = 2131623940;
        public static int chat = 2131623941;
        public static int confi = 2131623942;
        public static int confiap = 2131623943;
        public static int consuap = 2131623944;
        public static int desapi = 2131623945;
        public static int do1 = 2131623946;
        public static int home = 2131623947;
        public static int infi = 2131623948;
        public static int paloma = 2131623949;
        public static int pru = 2131623950;
        public static int tache = 2131623951;
        public static int tes = 2131623952;
        public static int tes0 = 2131623953;
        public static int tes01 = 2131623954;
        public static int tes02 = 2131623955;
        public static int tes03 = 2131623956;
        public static int tes04 = 2131623957;
        public static int va = 2131623958;
        public static int vac = 2131623959;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }
    public static final class style {
        private style() {}

        public static int Base_Theme_EscuelaSegura = 2131755098;
        public static int Theme_EscuelaSegura = 2131755509;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
