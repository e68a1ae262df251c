package app.util;

public class ViewoneDateFormat {
}
