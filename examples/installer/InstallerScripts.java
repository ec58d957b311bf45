import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Does the installer's part for the scripts of 014_script: builds the installer context with its
 * variables and components, then evaluates each script with the context and its action or screen.
 */
public class InstallerScripts {

    public static void main(String[] args) throws Exception {
        InstallerContext context = new InstallerContext(Map.of("sys.withJre", ""),
                "com.dallator.PDFreactorRIO", "130", "131", "132", "558", "559", "560", "1404", "1479", "1699", "2110");
        context.setVariable("sys.confirmedUpdateInstallation", Boolean.FALSE);
        context.setVariable("sys.programGroupDisabled", Boolean.FALSE);
        context.setVariable("instServ", args.length > 0 ? args[0] : "true");

        // The installer calls the protected Script.evaluate of the scripts that it loads by name.
        Method evaluate = Script.class.getDeclaredMethod("evaluate", Object[].class);
        evaluate.setAccessible(true);
        for (int id = 127; id <= 140; id++) {
            Object script = Class.forName("com.install4j.script.I4jScript_Internal_" + id).getDeclaredConstructor().newInstance();
            // No script reads its action or screen, so none is handed in.
            System.out.println("I4jScript_Internal_" + id + " -> " + evaluate.invoke(script, (Object) new Object[] {context, null}));
        }
        System.out.println("component 130: " + context.getInstallationComponentById("130"));
    }
}
