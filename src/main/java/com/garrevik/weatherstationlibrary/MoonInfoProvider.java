package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.Utilities.Validator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

/**
 * A class used to find the moon phase type, the fraction of the Moon lit and the instants of the next important phases.
 * Conversion from TD to UTC is very approximate.
 */
public class MoonInfoProvider
{
    /**
     * This is about 29.530589 days (2551442879.51712 / 86400000).
     */
    private final static double DURATION_MILLIS_SYNODIC_MONTH = 2551442879.51712; //" mean synodic month in millis, used to compute the lunation from millis.
    private final static double delta_T_days = 0.00078125; //" an approximate difference between TD and UTC in days. Is used to obtain UTC from TD
    private final static long MILLIS_AT_NEW_MOON = new DateTime(2014, 1, 1, 11, 14, 10, DateTimeZone.UTC).getMillis(); //" a reference new moon instant

    private final static double[][] CorrectionNewFull = new double[][]
    {//" Index 0 - coefficient for New; Index 1 - coefficient for Full; Index 2 - power of E; Index 3 - a scalar before F; Index 4 - a scalar before M; Index 5 - a scalar before M'; Index 6 - a scalar before omega
        {-0.40720,  -0.40614,   0,  0,  0,  1,  0},
        { 0.17241,  0.17302,    1,  0,  1,  0,  0},
        { 0.01608,  0.01614,    0,  0,  0,  2,  0},
        { 0.01039,  0.01043,    0,  2,  0,  0,  0},
        { 0.00739,  0.00734,    1,  0,  -1, 1,  0},
        { -0.00514, -0.00515,   1,  0,  1,  1,  0},
        { 0.00208,  0.00209,    2,  0,  2,  0,  0},
        { -0.00111, -0.00111,   0,  -2, 0,  1,  0},
        { -0.00057, -0.00057,   0,  2,  0,  1,  0},
        { 0.00056,  0.00056,    1,  0,  1,  2,  0},
        { -0.00042, -0.00042,   0,  0,  0,  3,  0},
        { 0.00042,  0.00042,    1,  2,  1,  0,  0},
        { 0.00038,  0.00038,    1,  -2, 1,  0,  0},
        { -0.00024, -0.00024,   1,  0,  -1, 2,  0},
        { -0.00017, -0.00017,   0,  0,  0,  0,  1},
        { -0.00007, -0.00007,   0,  0,  2,  1,  0},
        { 0.00004,  0.00004,    0,  -2, 0,  2,  0},
        { 0.00004,  0.00004,    0,  0,  3,  0,  0},
        { 0.00003,  0.00003,    0,  -2, 1,  1,  0},
        { 0.00003,  0.00003,    0,  2,  0,  2,  0},
        { -0.00003, -0.00003,   0,  2,  1,  1,  0},
        { 0.00003,  0.00003,    0,  2,  -1, 1,  0},
        { -0.00002, -0.00002,   0,  -2, -1, 1,  0},
        { -0.00002, -0.00002,   0,  0,  1,  3,  0},
        {  0.00002, 0.00002,    0,  0,  0,  4,  0},
    };

    private final static double[][] CorrectionQuarters = new double[][]
    {//" Index 0 - coefficient; Index 1 - power of E; Index 2 - a scalar before F; Index 3 - a scalar before M; Index 4 - a scalar before M'; Index 5 - a scalar before omega
        {-0.62801,  0,  0,  0,  1,  0},
        { 0.17172,  1,  0,  1,  0,  0},
        {-0.01183,  1,  0,  1,  1,  0},
        { 0.00862,  0,  0,  0,  2,  0},
        { 0.00804,  0,  2,  0,  0,  0},
        { 0.00454,  1,  0, -1,  1,  0},
        { 0.00204,  2,  0,  2,  0,  0},
        {-0.00180,  0, -2,  0,  1,  0},
        {-0.00070,  0,  2,  0,  1,  0},
        {-0.00040,  0,  0,  0,  3,  0},
        {-0.00034,  1,  0, -1,  2,  0},
        { 0.00032,  1,  2,  1,  0,  0},
        { 0.00032,  1, -2,  1,  0,  0},
        {-0.00028,  2,  0,  2,  1,  0},
        { 0.00027,  1,  0,  1,  2,  0},
        {-0.00017,  0,  0,  0,  0,  1},
        {-0.00005,  0, -2, -1,  1,  0},
        { 0.00004,  0,  2,  0,  2,  0},
        {-0.00004,  0,  2,  1,  1,  0},
        { 0.00004,  0,  0, -2,  1,  0},
        { 0.00003,  0, -2,  1,  1,  0},
        { 0.00003,  0,  0,  3,  0,  0},
        { 0.00002,  0, -2,  0,  2,  0},
        { 0.00002,  0,  2, -1,  1,  0},
        {-0.00002,  0,  0,  1,  3,  0},
    };

    private final static double[] AdditionalCorrectionAllPhasesCons = new double[] //values in days
    {
        0.000325,
        0.000165,
        0.000164,
        0.000126,
        0.000110,
        0.000062,
        0.000060,
        0.000056,
        0.000047,
        0.000042,
        0.000040,
        0.000037,
        0.000035,
        0.000023,
    };

    /**
     * T is Julian centuries from J2000 (Julian day 2451545.0). For example, one year after J2000
     * is about 0.01.
     */
    final private double T; //" time in Julian centuries from J2000.
    private double getD() {return Math.toRadians(297.8501921 + T * (445267.1114034 + T * (-0.0018819 + T * (0.0000018319447192361523 + -T / 113065000))));}
    private double getM() {return Math.toRadians(357.5291092 + T * (35999.0502909 + T * (-0.0001536 + T / 24490000)));} //" measured in radians.
    private double getMPrime() {return Math.toRadians(134.9633964 + T * (477198.8675055 + T * (0.0087414 + T * (0.000014347408140719379 + -T / 14712000))));} //" measured in radians.
    /**
     * The sine terms are in degrees and are added to D converted to degrees, then the whole sum
     * goes back to radians. The result ranges around 180 minus the elongation.
     */
    private double getPhaseAngle() {return Math.toRadians(180.0 - Math.toDegrees(D) - 6.289 * Math.sin(M_prime) + 2.100 * Math.sin(M) - 1.274 * Math.sin(D * 2 - M_prime) - 0.658 * Math.sin(D * 2) - 0.214 * Math.sin(2 * M_prime) - 0.11 * Math.sin(D));}
    final private double D, M, M_prime, phase_angle, fraction_lit; //" D, M and M' measured in radians, phase_angle measured in radians.
    final private long lunation_number;
    final private double fraction_synodic_month;
    //" these are only needed before constructing moon_phase_type:
    private Enums.MoonPhaseTypes getMoonPhaseTypeInternal() {
        Enums.MoonPhaseTypes return_type = null;
        Boolean is_synodic_month_in_first_half = null;
        // A fraction outside 0-1 leaves this null, so the method returns null and later queries
        // return null as well.
        if (fraction_synodic_month >= 0 && fraction_synodic_month <= 1) {if (fraction_synodic_month <= .5) {is_synodic_month_in_first_half = true;} else {is_synodic_month_in_first_half = false;}}

        if (is_synodic_month_in_first_half != null) { //have a valid value
            // The quarter band is narrow: from 0.49 exclusive to 0.51 exclusive. For example,
            // 0.495 is a quarter, while 0.49 is still a crescent. NEW and FULL do not look at the
            // half of the month.
            if (fraction_lit < 0.01) { //range 0-1
                return_type = Enums.MoonPhaseTypes.NEW;
            } else if (fraction_lit <= 0.49) {
                if (is_synodic_month_in_first_half) { //first 50% of synodic month
                    return_type = Enums.MoonPhaseTypes.WAXING_CRESCENT;
                } else { //second 50% of synodic month
                    return_type = Enums.MoonPhaseTypes.WANING_CRESCENT;
                }
            } else if (fraction_lit < 0.51) {
                if (is_synodic_month_in_first_half) { //first 50% of synodic month
                    return_type = Enums.MoonPhaseTypes.FIRST_QUARTER;
                } else {
                    return_type = Enums.MoonPhaseTypes.LAST_QUARTER;
                }
            } else if (fraction_lit <= 0.99) {
                if (is_synodic_month_in_first_half) { //first 50% of synodic month
                    return_type = Enums.MoonPhaseTypes.WAXING_GIBBOUS;
                } else {
                    return_type = Enums.MoonPhaseTypes.WANING_GIBBOUS;
                }
            } else { //higher than 0.99
                return_type = Enums.MoonPhaseTypes.FULL;
            }
        }
        return return_type;
    }

    final private double E; //" eccentricity factor of Earth's orbit, used by the phase corrections.
    /**
     * E falls slightly below 1 as T grows. For example, at T = 0.14 it is about 0.99965.
     */
    private double getE() {return 1 - (0.002516 * T) - (0.000007400 * T * T);}
    final private Enums.MoonPhaseTypes moon_phase_type;

    public MoonInfoProvider(long time_millis)
    {
        Validator.validateTimeMillis(time_millis);

        // The UTC instant becomes a Julian day, so T, and everything derived from it, is the same
        // in every time zone. delta_T_days is added to move from UTC toward TD.
        T = ((DateTimeUtils.toJulianDay(time_millis) - 2451545.0 + delta_T_days) / 36525);
        // D, M and M_prime must be assigned before getPhaseAngle runs, because it reads these
        // fields rather than calling the getters. With the order reversed, it would see zeros.
        D = getD(); //" measured in radians.
        M = getM(); //" measured in radians.
        M_prime = getMPrime(); //" measured in radians.
        phase_angle = getPhaseAngle(); //" measured in radians.
        // A phase angle of 0 gives 1 (fully lit) and an angle of PI gives 0. For example, an angle
        // of PI/2 gives 0.5.
        fraction_lit = 0.5 * (1 + Math.cos(phase_angle));
        // At MILLIS_AT_NEW_MOON this gives exactly 173.0, and one mean synodic month later it
        // gives 174.0. The integer part counts lunations and the fractional part is the position
        // inside the current one.
        double lunation = 173 + ((time_millis - MILLIS_AT_NEW_MOON) / DURATION_MILLIS_SYNODIC_MONTH);
        // The cast truncates toward zero. If lunation were negative, the fraction below would be
        // negative too, and getMoonPhaseTypeInternal would then return null.
        this.lunation_number = (long)lunation;
        this.fraction_synodic_month = lunation - this.lunation_number;
        // The phase type must be computed after fraction_lit and fraction_synodic_month are set,
        // since it reads both. E is not needed until getNextImportantPhasesMillis.
        this.moon_phase_type = getMoonPhaseTypeInternal();
        this.E = getE();
    }

    /**
     * <returns>Time in Julian centuries from J2000.</returns>
     */
    public double getT() {return T;}

    /**
     * <returns>A fraction (range 0-1) of the Moon lightened.</returns>
     */
    public double getFractionLit() {return fraction_lit;} //" range 0-1.

    /**
     * <returns>MoonPhaseTypes enum or null in... say... a nearly impossible event of invalid fraction_synodic_month/time_millis during the construction.</returns>
     */
    public Enums.MoonPhaseTypes getMoonPhaseType() {return moon_phase_type;}

    //" ************************************* methods and logic for getNextImportantPhasesMillis ************************
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double getMeanPhaseOfMoonInJDE(double k)
    {
        // The mean phase is linear in k at about 29.53 days per unit, plus small T terms. For
        // example, k + 0.25 moves it by about 7.38 days.
        double JDE = 2451550.09766 + (29.530588861 * k) + (0.00015437 * T * T) - (0.000000150 * T * T * T) + (0.00000000073 * T * T * T * T);
        return JDE;
    }
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double getSunMeanAnomaly(double k) {double M = 2.5534 + (29.10535670 * k) + (-0.000001400 * T * T) + (-0.000000110 * T * T * T); return Math.toRadians(M);} //" measured in radians.
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double getMoonMeanAnomaly(double k) {double M_prime = 201.5643 + (385.81693528 * k) + (0.0107582 * T * T) + (0.00001238 * T * T * T) + (-0.000000058 * T * T * T * T); return Math.toRadians(M_prime);} //" measured in radians.
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double getMoonArgumentOfLat(double k) {double F = 160.7108 + (390.67050284 * k) + (-0.0016118 * T * T) + (-0.00000227 * T * T * T) + (0.000000011 * T * T * T * T); return Math.toRadians(F);} //" measured in radians.
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double getLongOfAscendingNodeOfLunarOrbit(double k) {double omega = 124.7746 - (1.56375588 * k) + (0.0020672 * T * T) + (0.00000215 * T * T * T); return Math.toRadians(omega);} //" measured in radians.
    //// <param name="k">The value for each important lunar phase type is got like 0.25 full_lunation increment from lunation of current value.</param>
    private double[] getPlanetaryArguments(double k)
    {
        // Each planetary argument is linear in k and needs the same k as the phase being
        // corrected. Only the first argument also depends on T.
        double[] A = new double[] //" indexes 0 to 13, measured in radians.
        {
             Math.toRadians(299.77 + (0.107408 * k) + (-0.009173 * T * T)),
             Math.toRadians(251.88 + (0.016321 * k)),
             Math.toRadians(251.83 + (26.651886 * k)),
             Math.toRadians(349.42 + (36.412478 * k)),
             Math.toRadians(84.66 + (18.206239 * k)),
             Math.toRadians(141.74 + (53.303771 * k)),
             Math.toRadians(207.14 + (2.453732 * k)),
             Math.toRadians(154.84 + (7.306860 * k)),
             Math.toRadians(34.52 + (27.261239 * k)),
             Math.toRadians(207.19 + (0.121824 * k)),
             Math.toRadians(291.34 + (1.844379 * k)),
             Math.toRadians(161.72 + (24.198154 * k)),
             Math.toRadians(239.56 + (25.513099 * k)),
             Math.toRadians(331.55 + (3.592518 * k)),
        };
        return A;
    }
    //// <param name="F">measured in radians.</param>
    //// <param name="M_prime">measured in radians.</param>
    //// <param name="M">measured in radians.</param>
    private double getAdditionalCorrectionQuarters(boolean first_quarter, double M, double M_prime, double F)
    {//" for the last quarter (first_quarter is false) the correction is negated.
        double W = 0.00306 - (0.00038 * E * Math.cos(M)) + (0.00026 * Math.cos(M_prime)) - (0.00002 * Math.cos(M_prime - M)) + (0.00002 * Math.cos(M_prime + M)) + (0.00002 * Math.cos(2 * F));
        // The quarter correction is symmetric, so only its sign differs between the first and last
        // quarter.
        if (!first_quarter) {W = -W;}; return W;
    }
    //// <param name="A">Should be an array of 14 elements (is explicitly referred during the compute).</param>
    private double getAdditionalCorrectionAllPhases(double[] A)
    {
        double additional_corr = 0;
        // The loop is bounded by the 14 constants, so A needs at least 14 elements, or an index
        // exception follows.
        for (int i=0;i<AdditionalCorrectionAllPhasesCons.length;++i) {additional_corr += AdditionalCorrectionAllPhasesCons[i] * Math.sin(A[i]);}
        return additional_corr;
    }

    //// <returns>null in case of a nearly impossible event of invalid fraction_synodic_month/time_millis during the construction, or in case of number of required_phases is smaller than 1</returns>
    public long[] getNextImportantPhasesMillis(int number_of_phases) {
        long[] return_array = null;
        // Zero or negative counts return null rather than an empty array.
        if (number_of_phases > 0) { //so, the result is not null or an empty array
            // A null phase type means the construction-time fraction was out of range, and the
            // method returns null.
            if (moon_phase_type != null) { //so, the result is not null
                return_array = new long[number_of_phases];

                // k starts at the integer lunation and is moved to the next quarter step. Each
                // step of 0.25 selects the next New, First quarter, Full or Last quarter in that
                // order.
                double next_important_lunation = lunation_number;
                // The phase number must stay in step with the quarter fraction of
                // next_important_lunation, because it picks the correction table applied to that
                // k.
                int next_important_phase_num = 0; //0 - New phase, 1 - First_quarter, 2 - Full phase, 3 - Last_quarter. Needed to increase lunation by 0.25 for each phase beginning.
                switch(moon_phase_type) //" just simple 0.25 increment in lunation, not handling exceptional cases.
                {
                    case NEW: //" an augmentation for an already existing phase will not be performed.
                        // A NEW type late in the month means the coming new moon has not started
                        // the next lunation yet. The next first quarter therefore lies 1.25
                        // lunations ahead instead of 0.25.
                        if (fraction_synodic_month >= 0 && fraction_synodic_month <= .5) //first 50% of synodic month
                        {
                           next_important_lunation += .25;
                        }
                        else //second 50% of synodic month
                        {
                           next_important_lunation += 1.25;
                        }
                        next_important_phase_num = 1;
                        break;
                    case WAXING_CRESCENT:
                        next_important_lunation += .25;
                        next_important_phase_num = 1;
                        break;
                    case FIRST_QUARTER:
                    case WAXING_GIBBOUS:
                        next_important_lunation += .5;
                        next_important_phase_num = 2;
                        break;
                    case FULL:
                    case WANING_GIBBOUS:
                        next_important_lunation += .75;
                        next_important_phase_num = 3;
                        break;
                    case LAST_QUARTER:
                    case WANING_CRESCENT:
                        // After the last quarter, the next important phase is the new moon of the
                        // following lunation, so its phase number is 0.
                        next_important_lunation += 1;
                        next_important_phase_num = 0;
                        break;
                    default:
                        break;
                }//" switch (moon_phase_type)

                for (int i=0;i<number_of_phases;++i) {
                    double JDE = getMeanPhaseOfMoonInJDE(next_important_lunation); //" in JDE
                    double M = getSunMeanAnomaly(next_important_lunation); //" measured in radians.
                    double M_prime = getMoonMeanAnomaly(next_important_lunation); //" measured in radians.
                    double F = getMoonArgumentOfLat(next_important_lunation); //"  measured in radians.
                    double omega = getLongOfAscendingNodeOfLunarOrbit(next_important_lunation); //" measured in radians.

                    switch (next_important_phase_num) {
                        case 0: //New Moon
                        case 2: //Full Moon
                            // New and Full share one table. Column 0 holds the New coefficients
                            // and column 1 holds the Full coefficients. The powers and scalars in
                            // columns 2-6 are common to both.
                            int column_index = next_important_phase_num == 0 ? 0 : 1; //" the index of CorrectionNewFull column

                            for (int j = 0; j < CorrectionNewFull.length; ++j) { //" every loop iteration <-> every row of CorrectionNewFull
                                // Each row adds coefficient * E^power * sin(aF + bM + cM' +
                                // dOmega). A zero scalar drops that argument from the sum.
                                JDE += (CorrectionNewFull[j][column_index] * Math.pow(E, CorrectionNewFull[j][2]) * Math.sin(CorrectionNewFull[j][3] * F + CorrectionNewFull[j][4] * M + CorrectionNewFull[j][5] * M_prime + CorrectionNewFull[j][6] * omega));
                            }
                            break;

                        case 1: //First_Quarter
                        case 3: //Last_Quarter
                            for (int j = 0; j < CorrectionQuarters.length; ++j) { //" every loop iteration <-> every row of CorrectionQuarters
                                JDE += (CorrectionQuarters[j][0] * Math.pow(E, CorrectionQuarters[j][1]) * Math.sin(CorrectionQuarters[j][2] * F + CorrectionQuarters[j][3] * M+ CorrectionQuarters[j][4] * M_prime + CorrectionQuarters[j][5] * omega));
                            }
                            // The first quarter gets +W and the last quarter gets -W.
                            JDE += getAdditionalCorrectionQuarters(next_important_phase_num == 1, M, M_prime, F);
                            break;
                    }

                    // The planetary corrections apply to every phase type and are added before the
                    // TD to UTC conversion. The cast drops any fraction of a millisecond.
                    return_array[i] = (long)convertJDEToUTC(JDE + getAdditionalCorrectionAllPhases(getPlanetaryArguments(next_important_lunation)));
                    next_important_lunation += .25; //default case of increase
                    // This is the phase number modulo 4. For example, 3 becomes 3 + 1 - 4 = 0, and
                    // 1 becomes 2.
                    next_important_phase_num = next_important_phase_num + 1 - (next_important_phase_num + 1) / 4 * 4; //" wraps around from 3 back to 0
                }
            } //" if (moon_phase_type != null)
        } //" if (number_of_phases > 0)

        return return_array;
    }

    //// <returns>null in case of a nearly impossible event of invalid fraction_synodic_month/time_millis during the construction, or in case of number of required_phases is smaller than 1</returns>
    public Enums.MoonPhaseTypes[] getNextImportantPhases(int number_of_phases) {
        Enums.MoonPhaseTypes[] return_array = null;
        if (number_of_phases > 0) { //so, the result is not null or an empty array
            // The phase type is advanced step by step, so element 0 is the first important phase
            // after the current one, never the current one itself.
            Enums.MoonPhaseTypes current_phase = moon_phase_type;
            if (current_phase != null) { //so, the result is not null
                return_array = new Enums.MoonPhaseTypes[number_of_phases];
                for (int i=0;i<number_of_phases;++i) {
                    current_phase = getNextImportantPhase(current_phase);
                    return_array[i] = current_phase;
                }
            }
        }

        return return_array;
    }

    private static Enums.MoonPhaseTypes getNextImportantPhase(Enums.MoonPhaseTypes current_type) {
        Enums.MoonPhaseTypes next_important_type = null;
        if (current_type != null) {
            int current_index = current_type.getIndex();
            // With indexes 0-7, even indexes step by 2 and odd indexes step by 1. This lands on
            // the next even index, for example 3 becomes 4 and 6 becomes 8, which then wraps to 0.
            int next_important_index = (current_index % 2 == 0) ? current_index + 2 : current_index + 1;
            if (next_important_index >= Enums.MoonPhaseTypes.count) {next_important_index -= Enums.MoonPhaseTypes.count;} //" wraps around the 8 phase types
            next_important_type = Enums.MoonPhaseTypes.getMoonPhaseType(next_important_index);
        }
        return next_important_type;
    }
    //" ************************************* /methods and logic for getNextImportantPhasesMillis ************************

    private static double convertJDEToUTC(double JDE)
    {
        // delta_T_days is 67.5 seconds (0.00078125 * 86400), subtracted here to undo the TD
        // offset. The result is epoch millis from Joda.
        return DateTimeUtils.fromJulianDay(JDE - delta_T_days);
    }
}
