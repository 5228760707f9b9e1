/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a command in a dialogue node. */
package eu.woolplatform.wool.model.command;

import eu.woolplatform.wool.model.WoolNodeBody;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A command (&lt;&lt;...&gt;&gt;) in the body of a node or of a reply. toString() gives the
 * command in file syntax.
 */
public abstract class WoolCommand {
	/**
	 * Adds the names of the variables that the command reads.
	 */
	public abstract void collectReadVariables(Set<String> names);

	/**
	 * Returns the bodies nested in this command (the clauses of if and random).
	 */
	public List<WoolNodeBody> getChildBodies() {
		return Collections.emptyList();
	}
}
