package com.raldetor.android;

// Resource identifiers
public final class R
{
    public static final class drawable
    {
        public static final int icon = 0x7f02003c;
        public static final int loading = 0x7f02003d;
    }
    
    public static final class id
    {
        public static final int imageView1 = 0x7f05001e;
        public static final int progressBar1 = 0x7f05001f;
        public static final int MainLayout = 0x7f050020;
        public static final int GLSurfaceView1 = 0x7f050021;
    }
    
    public static final class layout
    {
        public static final int loading_screen = 0x7f030010;
        public static final int main = 0x7f030011;
    }
}
