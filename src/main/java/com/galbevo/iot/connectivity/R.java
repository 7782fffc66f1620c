package com.galbevo.iot.connectivity;

public final class R {
    private R() {
    }

    public static final class string{
        public static final int app_name = 0x7f10006f;

        private string() {
        }
    }
}
