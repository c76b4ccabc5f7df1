// Stand-in for the host platform's function identity: a domain and a name.
package com.torneno.core.expr;

public record Id(Domain domain, String name) {
}
