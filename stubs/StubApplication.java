/*
 * Stand-in for the application that the loader starts, not part of the loader:
 * prints the arguments it got and the com.elravel.loaderjar property, then ends
 * its process as the real application does.
 */
import java.util.Arrays;

public class StubApplication {
    public static void main(String[] args) {
        System.out.println("StubApplication started with " + Arrays.toString(args)
                + ", loaderjar " + System.getProperty("com.elravel.loaderjar"));
        System.exit(0);
    }
}
