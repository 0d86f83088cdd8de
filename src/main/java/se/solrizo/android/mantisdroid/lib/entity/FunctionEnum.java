package se.solrizo.android.mantisdroid.lib.entity;

/**
 * These are the functions which we support within the application.
 *
 *
 */
public enum FunctionEnum {
    /**
     * Codes come in groups of ten per area, but declaration order does not follow code order (the
     * PROJECT entries come after the attachment ones), so ordinal() cannot be used as a code.
     */
    ISSUE_CREATE(10),
    ISSUE_READ(11),
    ISSUE_UPDATE(12),
    ISSUE_DELETE(13),
    ISSUE_NOTE_CREATE(30),
    ISSUE_NOTE_READ(31),
    ISSUE_NOTE_UPDATE(32),
    ISSUE_NOTE_DELETE(33),
    ISSUE_ATTACHMENT_CREATE(40),
    ISSUE_ATTACHMENT_READ(41),
    ISSUE_ATTACHMENT_DELETE(43),
    PROJECT_CREATE(20),
    PROJECT_READ(21),
    PROJECT_UPDATE(22),
    PROJECT_DELETE(23),
    DUE_DATE_UPDATE(100);

    private int value;

    private FunctionEnum(int value) {
        this.setValue(value);
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(int value) {
        this.value = value;
    }
}
