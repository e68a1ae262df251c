package ji.filter;

/**
 * What the program that installs a decoder tells it of itself: the name it goes by and the texts
 * of its progress titles (0 the file, 1 load, 2 download, 3 expand, 4 install, 5 the library).
 */
public interface DecoderInfo
{
    String getName();

    String getMessage(int id);
}
