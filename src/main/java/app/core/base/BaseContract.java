/*
 * Declares an interface with no members of its own, so implementing it means implementing
 * Component.
 */
package app.core.base;

import app.core.common.Component;

public interface BaseContract extends Component {
}
