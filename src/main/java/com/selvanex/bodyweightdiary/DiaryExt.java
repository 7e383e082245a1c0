package com.selvanex.bodyweightdiary;

/**
 * State of the weight guess, kept across the activity's restarts, and its height table.
 */
public class DiaryExt {
    // Height picked, in the picker's unit until npat converts it to inches
    public static float height;
    // Height and unit (1 cm, 0 in) as picked when the guess started
    public static float remht;
    public static int remhtunit;

    // Round, 1 to 3, and past 3 when the guess is over
    public static int iwefiwefhuerhuf;
    // Low and high bounds of the guess in lb, the guess in lb and in kg
    public static float jwheufhwefher;
    public static float idwhuhuewfhuerh;
    public static float hudwhuedwehuwf;
    public static float hudquwhdhew;
    public static boolean iehwhfuewhufh;
    public static boolean iwiuefuwefuew;

    // Rows {height in inches, low lb, high lb}, one per whole inch from 15 to 87; the weights are
    // those of BMI 18.5 and 25 (lb = BMI x in^2 / 703).
    public static final double[][] hewhhwehfu = new double[73][];

    static {
        for (int i = 0; i < hewhhwehfu.length; i++) {
            int inches = 15 + i;
            hewhhwehfu[i] = new double[]{inches, 18.5 * inches * inches / 703, 25.0 * inches * inches / 703};
        }
    }
}
