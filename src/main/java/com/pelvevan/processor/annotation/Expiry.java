package com.pelvevan.processor.annotation;

// Marks an element that javac warns about once expiryDate, written in the dateFormatter pattern, has passed
public @interface Expiry {

    String message();

    String developerName();

    /**
     * Must parse with the dateFormatter pattern, or compilation fails.
     */
    String expiryDate();

    String dateFormatter();

}
