package app.util;

public class ViewoneDateFormatFactory {
}
