import com.dallator.xml.tools.marthainspector.Launcher;

/**
 * Starts the inspector with the command line's arguments (the first is the URL of the document
 * to open).
 */
public class Inspector {

    public static void main(String[] args) {
        Launcher.launch(args);
    }
}
