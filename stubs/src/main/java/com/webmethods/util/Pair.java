/* Stand-in for the host integration server's API: a pair of values. */
package com.webmethods.util;

public class Pair<A, B> {
    private A first;
    private B second;
    public Pair(A first, B second) { this.first = first; this.second = second; }
    public A getFirst() { return first; }
    public B getSecond() { return second; }
    public void setFirst(A first) { this.first = first; }
    public void setSecond(B second) { this.second = second; }
    public String toString() { return "(" + first + ", " + second + ")"; }
}
