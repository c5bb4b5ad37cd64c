/*
 * Two methods carry expiry marks with different date patterns: one dated long past, the other far
 * in the future.
 */
import com.pelvevan.processor.annotation.Expiry;

public class Example {

    @Expiry(message = "Drop the old parser", developerName = "mira", expiryDate = "2003-03-15", dateFormatter = "yyyy-MM-dd")
    void oldParser() {
    }

    @Expiry(message = "Drop the new parser", developerName = "mira", expiryDate = "31.12.2999", dateFormatter = "dd.MM.yyyy")
    void newParser() {
    }

}
