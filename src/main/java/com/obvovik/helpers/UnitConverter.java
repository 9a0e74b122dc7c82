/*
 * Picks a display label and a value conversion for a unit code, based on temperature, speed and
 * RAM preferences. applyUnitConversion reads the three modes from shared preferences and resets
 * its static state. It then sets unitLabel, hasConversion and the private conversionMode, and
 * convert applies that mode to each value. The state is global, so convert always uses the mode
 * from the latest applyUnitConversion call, whatever unit that call was for.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class UnitConverter {

    public static boolean hasConversion;
    public static String unitLabel;

    /**
     * Chooses the formula in convert; -1 and any unlisted number fall to default and leave values
     * unchanged.
     */
    private static int conversionMode;

    public static float convert(float value) {

        switch (conversionMode) {
        case 1:
            // Example: 20 becomes 20*9/5+32 = 68, shown as [F].
            return value * 9f / 5f + 32f;
        case 2:
            // Example: 68 becomes (68-32)/9*5 = 20, shown as [C].
            return (value - 32f) / 9f * 5f;
        case 3:
            return value * 3.6f;
        case 4:
            return value * 3.2808f;
        case 5:
            return value * 2.2369f;
        case 6:
            // Modes 6 and 7 both divide by 1000: 2048 becomes 2.048 as [MB], and 1500 becomes 1.5
            // as [km].
            return value / 1000f;
        case 7:
            return value / 1000f;
        case 8:
            // Example: 3218 becomes 2, shown as [mi].
            return value / 1609f;
        case 9:
            return value * 3.2808f;
        default:
            return value;
        }
    }

    public static void applyUnitConversion(Context context, String units) {

        SharedPreferences preferences = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();

        int temperatureMode = 0;

        try {
            // A missing key reads as "0". A value that does not parse is overwritten with "0", and
            // mode 0 is used.
            temperatureMode = Integer.valueOf(preferences.getString("OBVOVIK::conversion:temperature", "0"));
        } catch (Exception ex) {
            editor.putString("OBVOVIK::conversion:temperature", "0");
            editor.commit();
        }

        // Reset on every call so a label or conversion from the previous unit does not carry over.
        conversionMode = -1;
        unitLabel = "";
        hasConversion = false;

        // Only temperature modes 0 and 1 are handled. A temperature conversion returns at once,
        // which skips the speed and RAM steps.
        switch (temperatureMode) {
        case 0:
            if (units.compareTo("VF") == 0) {
                conversionMode = 2;
                hasConversion = true;
                unitLabel = "[C]";
                return;
            } else if (units.compareTo("VT") == 0 || units.compareTo("BM") == 0 || units.compareTo("VF") == 0 || units.compareTo("TM") == 0) {
                unitLabel = "[C]";
            }
            break;
        case 1:
            if (units.compareTo("VT") == 0 || units.compareTo("BM") == 0 || units.compareTo("TM") == 0) {
                conversionMode = 1;
                hasConversion = true;
                unitLabel = "[F]";
                return;
            } else if (units.compareTo("VT") == 0 || units.compareTo("BM") == 0 || units.compareTo("VF") == 0 || units.compareTo("TM") == 0) {
                unitLabel = "[F]";
            }
            break;
        }

        int speedMode = 0;

        try {
            speedMode = Integer.valueOf(preferences.getString("OBVOVIK::conversion:speed", "0"));
        } catch (Exception ex) {
            editor.putString("OBVOVIK::conversion:speed", "0");
            editor.commit();
        }

        switch (speedMode) {
        case 0:
            if (units.compareTo("HI") == 0 || units.compareTo("GS") == 0) {
                unitLabel = "[m/s]";
            }

            if (units.compareTo("PD") == 0 || units.compareTo("GI") == 0 || units.compareTo("GA") == 0 || units.compareTo("PU2") == 0) {
                unitLabel = "[m]";
            }
            break;
        // Example: with speedMode 1, "PD" gets mode 7 and [km], so convert(1500) returns 1.5; "GA"
        // and "PU2" stay in [m] with no conversion.
        case 1:
            if (units.compareTo("HI") == 0 || units.compareTo("GS") == 0) {
                conversionMode = 3;
                hasConversion = true;
                unitLabel = "[km/h]";
            }

            if (units.compareTo("GA") == 0 || units.compareTo("PU2") == 0) {
                unitLabel = "[m]";
            }

            if (units.compareTo("PD") == 0 || units.compareTo("GI") == 0) {
                conversionMode = 7;
                hasConversion = true;
                unitLabel = "[km]";
            }
            break;
        case 2:
            if (units.compareTo("HI") == 0 || units.compareTo("GS") == 0) {
                conversionMode = 4;
                hasConversion = true;
                unitLabel = "[fps]";
            }

            if (units.compareTo("PD") == 0 || units.compareTo("GI") == 0 || units.compareTo("GA") == 0 || units.compareTo("PU2") == 0) {
                conversionMode = 9;
                hasConversion = true;
                unitLabel = "[f]";
            }
            break;
        case 3:
            if (units.compareTo("HI") == 0 || units.compareTo("GS") == 0) {
                conversionMode = 5;
                hasConversion = true;
                unitLabel = "[mph]";
            }

            if (units.compareTo("GA") == 0 || units.compareTo("PU2") == 0) {
                conversionMode = 9;
                hasConversion = true;
                unitLabel = "[f]";
            }

            if (units.compareTo("PD") == 0 || units.compareTo("GI") == 0) {
                conversionMode = 8;
                hasConversion = true;
                unitLabel = "[mi]";
            }
            break;
        }

        int ramMode = 0;

        try {
            ramMode = Integer.valueOf(preferences.getString("OBVOVIK::conversion:ram", "0"));
        } catch (Exception ex) {
            editor.putString("OBVOVIK::conversion:ram", "0");
            editor.commit();
        }

        // A unit code matched in none of the three steps ends with an empty label and no
        // conversion.
        switch (ramMode) {
        case 0:
            if (units.compareTo("Rm") == 0 || units.compareTo("DS") == 0 || units.compareTo("DR") == 0 || units.compareTo("MS") == 0 || units.compareTo("MR") == 0) {
                unitLabel = "[kB]";
            }
            break;
        case 1:
            if (units.compareTo("Rm") == 0 || units.compareTo("DS") == 0 || units.compareTo("DR") == 0 || units.compareTo("MS") == 0 || units.compareTo("MR") == 0) {
                conversionMode = 6;
                hasConversion = true;
                unitLabel = "[MB]";
            }
            break;
        }
    }
}
