// Stand-in for install4j's installer API (a host program that no registry serves): called members only.
package com.install4j.api.actions;

/**
 * An action of the installer; the scripts receive it as their second argument.
 */
public interface InstallAction {
}
