/*
 * Plain holder for a dialog's title, body and three button labels; the no-argument constructor
 * leaves all five fields null.
 */
package com.orange.otvp;

final class ValueHolder {
    String title, body, positiveLabel, negativeLabel, neutralLabel;

    public ValueHolder() {}
    
    public ValueHolder(String title, String body, String positiveLabel, String negativeLabel, String neutralLabel) {
        this.title = title;
        this.body = body;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.neutralLabel = neutralLabel;
    }
}
