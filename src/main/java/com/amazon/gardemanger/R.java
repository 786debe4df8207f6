package com.amazon.gardemanger;

public final class R {
    public static final class string {
        public static final int permission_label = 0x7f040007;
        public static final int permission_desc = 0x7f040008;

        public static final int gerrit_id_desc = 0x7f04000a;
        public static final int gerrit_refspec_desc = 0x7f04000b;
        public static final int gerrit_url_desc = 0x7f04000c;
        public static final int build_time_desc = 0x7f04000d;

        public static final int build_time = 0x7f040000;
        public static final int build_host = 0x7f040001;
        public static final int git_head = 0x7f040002;
        public static final int gerrit_url = 0x7f040003;
        public static final int gerrit_id = 0x7f040004;
        public static final int gerrit_refspec = 0x7f040005;
        public static final int git_id = 0x7f040009;

        public static final int app_name = 0x7f040006;
    }

    public static final class raw {
        public static final int app_content_specs = 0x7f030000;
        public static final int global_corp = 0x7f030001;
    }

    public static final class integer {
        public static final int domain_data_revision = 0x7f060000;
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int placeholdericon = 0x7f020001;
    }

    public static final class bool {
        public static final int is_debug = 0x7f050000;
    }

    public static final class attr {
    }

    public static final class array {
        public static final int otterbuildfingerprint = 0x7f070000;
    }
}
