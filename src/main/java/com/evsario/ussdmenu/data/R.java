package com.evsario.ussdmenu.data;

public final class R {
    public static final class string {
            public static final int empty=0x7f0c0045;
            
            public static final int format_call=0x7f0c004d;
            
            public static final int format_link=0x7f0c004e;
            
            public static final int format_sms=0x7f0c004f;
            
            public static final int format_ussd=0x7f0c0050;
            
        }
    public static final class layout {
            public static final int field=0x7f030026;
            
        }
    public static final class id {
            public static final int contacts=0x7f0a0052;
            
            public static final int value=0x7f0a0051;
            
        }
    public static final class drawable {
            public static final int ic_contacts=0x7f02005a;
            
            public static final int ic_contacts_normal=0x7f02005b;
            
            public static final int ic_contacts_pressed=0x7f02005c;
            
        }
    public static final class dimen {
            public static final int margin=0x7f09004a;
            
            public static final int margin_double=0x7f09004c;
            
            public static final int margin_half=0x7f09004d;
            
        }
}
