package cn.lornefen.highlightreader;

public final class R {
  private R() {}

public static final class drawable {
    public static int ic_launcher = 0x7f040006;
    private drawable() {}
  }

public static final class style {
    public static int AppTheme = 0x7f090000;
    private style() {}
  }

public static final class xml {
    public static int data_extraction_rules = 0x7f0b0000;
    public static int photo_paths = 0x7f0b0001;
    private xml() {}
  }

}
