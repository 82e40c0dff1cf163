/*
 * Holds fixed string constants, one for each model label from BY0-1 to BY3-2; the class has no
 * behavior and only exposes these values for other code to compare against.
 */
package zalvotia.net.cn.toothbrushlibrary.config;

public class BrushConfig {
    //特殊字节
    //BY0-1
    public static final String BY0_1 = "20170629_V1.3";

    //BY1-1
    public static final String BY1_1 = "20170808_V1.3";

    //BY1-2
    public static final String BY1_2 = "BY01H3S1.6_20180906";

    //BY2-1
    public static final String BY2_1 = "BY02H4S1.6_20180918";
    //BY2-2
    public static final String BY2_2 = "BY02H4S1.7_20190429";

    //BY3-1
    public static final String BY3_1 = "BY03H1S1.0_20181203";
    //BY3-2
    public static final String BY3_2 = "BY03H2S1.0_20181203";
}
