/*
 * Tests ApplyAstInspector on small Groovy scripts. The tests cover directive positions and
 * offsets, and which misuses of apply count as syntax or context problems. They also cover how
 * defaults behaves in fragments, the applySeen and control-flow flags, cancellation, and how an
 * apply defined by the script or by a class claims calls for itself. Problems are compared as
 * "line code" strings sorted by line.
 */
package ch.so.agi.gretl.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

import groovyjarjarantlr4.v4.runtime.CharStreams;
import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.junit.jupiter.api.Test;

class ApplyAstInspectorTest {
    /**
     * ID is the source id for every inspection and becomes the prefix of each directive's site id.
     */
    private static final String ID = "build.groovy";
    /**
     * Closes the class that each helper string in helperClassOwnApplyTakesTheCall leaves open,
     * after adding a method that calls apply with a from map.
     */
    private static final String HELPER_CALL = "\n  def m() { apply(from: 'a.gradle') }\n}";

    /** Parses and lexes the text as examples/InspectApply.java does, then inspects it. */
    private static ApplyAstInspector.Result inspect(String text, boolean fragment, Runnable checkCancellation) {
        var unit = new CompilationUnit();
        var source = unit.addSource(ScriptSourceNames.virtualGroovyName(ID), text);
        unit.compile(Phases.CONVERSION);
        var tokens = new ArrayList<ApplyAstInspector.LiteralToken>();
        for (var token : new GroovyLangLexer(CharStreams.fromString(text)).getAllTokens())
            if (token.getType() == GroovyLangLexer.StringLiteral)
                tokens.add(new ApplyAstInspector.LiteralToken(text.offsetByCodePoints(0, token.getStartIndex()),
                        text.offsetByCodePoints(0, token.getStopIndex() + 1), token.getText(), true));
        return new ApplyAstInspector().inspect(ID, text, source.getAST(), tokens, fragment, checkCancellation);
    }

    /**
     * Script mode with a cancellation check that does nothing.
     */
    private static ApplyAstInspector.Result inspect(String text) {
        return inspect(text, false, () -> {});
    }

    /**
     * Sorting is by line only, and a sorted ordered stream is stable, so problems on the same line
     * keep the inspector's order.
     */
    private static List<String> problems(ApplyAstInspector.Result result) {
        return result.problems().stream().sorted(Comparator.comparingInt(ApplyAstInspector.Problem::line))
                .map(problem -> problem.line() + " " + problem.code()).toList();
    }

    @Test
    void findsTopLevelDirectives() {
        // The emoji is one code point stored as two chars. Column 14 therefore counts it once (13
        // code points come before apply), while String offsets count it twice.
        var text = "def s = '\uD83D\uDE00'; apply(from: 'a.gradle')\napply from: \"b.gradle\"\n";
        var result = inspect(text);
        assertEquals(List.of("a.gradle 1:14", "b.gradle 2:1"), result.directives().stream()
                .map(directive -> directive.from() + " " + directive.line() + ":" + directive.column()).toList());
        var first = result.directives().getFirst();
        // The directive range covers the whole call including the parentheses, and the literal
        // range includes its quotes.
        assertEquals("apply(from: 'a.gradle')", text.substring(first.start(), first.end()));
        assertEquals("'a.gradle'", text.substring(first.literalStart(), first.literalEnd()));
        // The site id is ID plus the char offset where the call starts.
        assertEquals(ID + "@" + text.indexOf("apply"), first.siteId());
        var second = result.directives().get(1);
        // Without parentheses, the directive range ends at the literal's closing quote.
        assertEquals("apply from: \"b.gradle\"", text.substring(second.start(), second.end()));
        assertEquals("\"b.gradle\"", text.substring(second.literalStart(), second.literalEnd()));
        assertEquals(List.of(), result.problems());
    }

    @Test
    void reportsMisusedApply() {
        var result = inspect("""
                apply(from: 'a.gradle', to: 'b')
                apply(to: 'a.gradle')
                apply(from: '')
                apply(from: "${name}.gradle")
                apply(from: '''a.gradle''')
                if (ready) { apply(from: 'a.gradle') }
                tasks.each { apply(from: 'a.gradle') }
                def helper() { apply(from: 'a.gradle') }
                setup: apply(from: 'a.gradle')
                this.apply(from: 'a.gradle')
                class Plain { def m() { apply(from: 'a.gradle') } }
                """);
        assertEquals(List.of("1 APPLY_SYNTAX", "2 APPLY_SYNTAX", "3 APPLY_SYNTAX", "4 APPLY_SYNTAX",
                "5 APPLY_SYNTAX", "6 APPLY_CONTEXT", "7 APPLY_CONTEXT", "8 APPLY_CONTEXT", "9 APPLY_CONTEXT",
                "10 APPLY_CONTEXT", "11 APPLY_CONTEXT"), problems(result));
        assertEquals(List.of(), result.directives());
    }

    @Test
    void reportsDefaultsAsProblemOnlyInFragments() {
        var script = inspect("defaults(from: 'a.gradle')", false, () -> {});
        var fragment = inspect("defaults(from: 'a.gradle')", true, () -> {});
        assertEquals(List.of(), script.problems());
        assertEquals(List.of("1 APPLY_DEFAULTS_NOT_ALLOWED"), problems(fragment));
        // script.fragmentProblems equals what fragment mode reports even though fragment is false,
        // so fragment problems are collected whatever the flag.
        assertEquals(fragment.problems(), script.fragmentProblems());
        assertEquals(fragment.problems(), fragment.fragmentProblems());
    }

    @Test
    void flagsApplySeenAndTopLevelControlFlow() {
        // Even a rejected call with an empty path sets applySeen.
        assertTrue(inspect("apply(from: '')").applySeen());
        assertFalse(inspect("println 'a.gradle'").applySeen());
        // A top-level loop marks control flow as uncertain, while plain assignments and calls do
        // not.
        assertTrue(inspect("while (ready) { }").topLevelControlFlowUncertain());
        assertFalse(inspect("ready = true\nprintln ready").topLevelControlFlowUncertain());
    }

    @Test
    void cancellationEndsTheInspection() {
        var cancelled = new CancellationException();
        // The exact exception thrown by the callback must come back, not a wrapped one.
        assertSame(cancelled, assertThrows(CancellationException.class,
                () -> inspect("apply(from: 'a.gradle')", false, () -> { throw cancelled; })));
    }

    @Test
    void scriptOwnApplyTakesPlainCalls() {
        // These are four ways a script defines apply itself: a method, a binding assignment, a
        // local variable and a multiple assignment.
        for (var shadow : List.of("def apply(options) { }", "apply = { }", "def apply = { }", "def (apply, x) = [{ }, 1]")) {
            // A positional call then goes to the script's own apply, so it is neither a directive
            // nor a problem and does not set applySeen.
            var plain = inspect(shadow + "\napply('a.gradle')");
            assertEquals(List.of(), plain.directives(), shadow);
            assertEquals(List.of(), plain.problems(), shadow);
            assertFalse(plain.applySeen(), shadow);
            var named = inspect("println 'x'\n" + shadow + "\napply(from: 'a.gradle')");
            assertEquals(1, named.directives().size(), shadow);
            assertEquals(List.of("2 APPLY_CONTEXT"), problems(named), shadow);
        }
        // A compound assignment to apply does not count as a definition, so the later call stays a
        // clean directive.
        var compound = inspect("apply += 1\napply(from: 'a.gradle')");
        assertEquals(1, compound.directives().size());
        assertEquals(List.of(), compound.problems());
    }

    @Test
    void helperClassOwnApplyTakesTheCall() {
        // In each case class A gets an apply that can take the map call: an untyped, Map, aliased
        // map or Map-bounded parameter, extra defaulted or vararg parameters, a closure field, a
        // Closure field, an inherited method or an unresolved superclass.
        for (var helper : List.of("class A { def apply(options) { }", "class A { def apply(Map options) { }",
                "import java.util.LinkedHashMap as Options\nclass A { def apply(Options options) { }",
                "class A { def <T extends Map> void apply(T options) { }",
                "class A { def apply(options, retries = 1, String... names) { }",
                "class A { def apply = { Map options -> }", "class A { def apply = { }",
                "class A { Closure apply", "class B { def apply(options) { } }\nclass A extends B {",
                "class A extends Undeclared {")) {
            var result = inspect(helper + HELPER_CALL);
            assertFalse(result.applySeen(), helper);
            assertEquals(List.of(), result.problems(), helper);
        }
        // In each case an apply exists but cannot take a single map: a String parameter, a local
        // class named Map, a second required parameter, or a closure with no parameters.
        for (var helper : List.of("class A { def apply(String options) { }",
                "class Map { }\nclass A { def apply(Map options) { }", "class A { def apply(options, retries) { }",
                "class A { def apply = { -> }")) {
            var result = inspect(helper + HELPER_CALL);
            assertEquals(List.of("APPLY_CONTEXT"), result.problems().stream().map(ApplyAstInspector.Problem::code).toList(), helper);
        }
    }
}
