/*
 * Holds shared string constants, each under the app's package name: seven action names with an
 * .action. segment and three extra keys with an .extra. segment.
 */
package cl.torvono.smartime;

public class Constants {


    public static final String ACTION_AFTER_REST = "cl.torvono.smartime.action.ACTION_AFTER_REST";
    public static final String ACTION_BEFORE_REST = "cl.torvono.smartime.action.ACTION_BEFORE_REST";
    public static final String ACTION_RTSERVICE_EXIT = "cl.torvono.smartime.action.ACTION_RTSERVICE_EXIT";
    public static final String ACTION_WTSERVICE_EXIT = "cl.torvono.smartime.action.ACTION_WTSERVICE_EXIT";
    /**
     * Its value ends in RUN_SERVICE without the ACTION_ prefix that the other action values
     * repeat, so compare values, not constant names.
     */
    public static final String ACTION_RUN_SERVICE = "cl.torvono.smartime.action.RUN_SERVICE";
    public static final String ACTION_ESTADO = "cl.torvono.smartime.action.ACTION_ESTADO";
    public static final String ACTION_RUN_RTSERVICE = "cl.torvono.smartime.action.ACTION_RUN_RTSERVICE";

    public static final String ESTADO_MARCA = "cl.torvono.smartime.extra.ESTADO_MARCA";
    public static final String WORK_TIME = "cl.torvono.smartime.extra.WORK_TIME";
    public static final String REST_TIME = "cl.torvono.smartime.extra.REST_TIME";




}
