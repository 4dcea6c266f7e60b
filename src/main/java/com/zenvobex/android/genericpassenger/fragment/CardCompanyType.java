package com.zenvobex.android.genericpassenger.fragment;

/**
 * Card brands, told apart by the leading digits of the card number.
 */
public enum CardCompanyType {
    Visa, MasterCard, AmericanExpress, DinersClub, Carnet, Unknown;

    private static final String[] CARNET_PREFIXES = {"639484", "627535"};

    public static CardCompanyType detect(String number) {
        int p2 = prefix(number, 2), p3 = prefix(number, 3), p4 = prefix(number, 4), p6 = prefix(number, 6);
        if (number.startsWith("4")) {
            return Visa;
        } else if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return MasterCard;
        } else if (p2 == 34 || p2 == 37) {
            return AmericanExpress;
        } else if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38) {
            return DinersClub;
        } else if (p6 >= 506199 && p6 <= 506399) {
            return Carnet;
        }
        for (String carnet : CARNET_PREFIXES) {
            if (number.startsWith(carnet)) {
                return Carnet;
            }
        }
        return Unknown;
    }

    /**
     * The first length digits as a number, or -1 when the number is shorter or not all digits.
     */
    private static int prefix(String number, int length) {
        try {
            return number.length() < length ? -1 : Integer.parseInt(number.substring(0, length));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
