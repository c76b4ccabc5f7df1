// Stand-in for the host platform's evaluation path (where in an expression a function is called).
package com.torneno.core.expr;

public class EvalPath {
}
