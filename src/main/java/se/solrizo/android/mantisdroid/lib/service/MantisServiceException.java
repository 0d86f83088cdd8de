/*
 * Checked exception that wraps a failure and reports the cause's own message.
 */
package se.solrizo.android.mantisdroid.lib.service;

public class MantisServiceException extends Exception {

    private static final long serialVersionUID = 3640162640853914233L;

    public MantisServiceException(Throwable e) {
        super(e);
        // Storing the raw message keeps getMessage from returning the cause's toString with its
        // class-name prefix. A null cause throws NullPointerException here.
        this.message = e.getMessage();
    }

    private String message;

    @Override
    public String getMessage() {

        return this.message;
    }
}
