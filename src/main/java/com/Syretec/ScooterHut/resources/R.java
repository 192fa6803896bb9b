package com.Syretec.ScooterHut.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int filepaths = 0x7f0d0000;

        private xml() {}
    }
}
