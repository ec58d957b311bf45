package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.install4j.api.context.InstallerContext;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InstallerScriptsTest {

    @Test
    void conditionFollowsComponentAndVariable() throws Exception {
        InstallerContext context = new InstallerContext(Map.of(), "com.dallator.PDFreactorRIO");
        context.setVariable("sys.programGroupDisabled", "false");
        assertEquals(Boolean.TRUE, new I4jScript_Internal_133().evaluate(new Object[] {context, null}));

        context.getInstallationComponentById("com.dallator.PDFreactorRIO").setSelected(false);
        assertEquals(Boolean.FALSE, new I4jScript_Internal_133().evaluate(new Object[] {context, null}));
    }
}
