package enums;

/**
 * Constant names are ISO 639-2/T three-letter language codes.
 */
public enum Language {
    eng, //English
    spa, //Spanish
    por, //Portuguese
    fra, //French
    ita, //Italian
    deu, //German
    rus, //Russian
    kor, //Korean
    jpn, //Japanese
    zho //Chinese
}
