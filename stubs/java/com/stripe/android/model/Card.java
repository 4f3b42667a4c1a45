// Stand-in for the Stripe Android library (not served here); NOT the real library. Only the members
// the app calls, written from its callers: a card as typed, checked before a token is asked for.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** Number of 12-19 digits passing the Luhn check, expiry not past, CVC of 3 or 4 digits. */
    public boolean validateCard() {
        // Every brand is treated alike, with any 12-19 digits and a CVC of 3 or 4, where Stripe
        // ties the number length and CVC length to the card's brand.
        if (!number.matches("\\d{12,19}") || !cvc.matches("\\d{3,4}") || expMonth < 1 || expMonth > 12) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? expYear + 2000 : expYear;
        int nowMonth = now.get(Calendar.MONTH) + 1;
        return sum % 10 == 0 && (year > now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && expMonth >= nowMonth));
    }
}
