/*
 * Holds a single public constant, API_KEY, in a class with a package-private constructor.
 */
package in.caltetor.shravan;

public class PlayerConfig {
    PlayerConfig () {}

    public static final String API_KEY = "YOUR_API_KEY";
}
