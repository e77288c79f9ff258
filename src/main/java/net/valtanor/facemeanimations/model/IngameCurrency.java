/*
 * Reads the in-game currency name from string resources and picks the word form that fits a count
 * in the current language.
 */
package net.valtanor.facemeanimations.model;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class IngameCurrency {

    private IngameCurrency() {
    }

    public static String currencyNameAbbreviated() {
        return MApplication.getContext().getString(R.string.currency_abrv);
    }

    public static String currencyNameSingular() {
        return MApplication.getContext().getString(R.string.currency_singular);
    }

    public static String currencyNamePlural() {
        return MApplication.getContext().getString(R.string.currency_plural);
    }
    
    /**
     * For "ru", counts ending in 10–20 modulo 100 use the 5_0 form (11, 112). Otherwise a last
     * digit of 1 uses the 1 form (21), a last digit of 2–4 uses the 2_4 form (23), and the rest
     * use 5_0 (25, 0). Every other language, English included, uses the singular for exactly 1 and
     * the plural otherwise.
     */
    public static String currencyName(int count) {
        final String langId = MApplication.getContext().getString(R.string.lang_id);
        if (langId.equalsIgnoreCase("en")) {
            return count == 1 ? currencyNameSingular() : currencyNamePlural(); 
        } else if (langId.equalsIgnoreCase("ru")) {
            if ((count % 100 >= 10) && (count % 100 <= 20)) {
                return MApplication.getContext().getString(R.string.currency_5_0);
            } else {
                final int res = count % 10 == 1 ? R.string.currency_1
                        : ((count % 10 > 1) && (count % 10 < 5)) ? R.string.currenct_2_4 : R.string.currency_5_0;
                return MApplication.getContext().getString(res);
            }

        } else {
            return count == 1 ? currencyNameSingular() : currencyNamePlural();
        }
    }
}
