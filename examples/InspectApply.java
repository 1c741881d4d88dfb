/*
 * Runs ApplyAstInspector over each script path given on the command line and prints what it finds.
 * Each file is read as text, compiled only far enough to get a Groovy AST, and lexed a second time
 * to collect its string-literal tokens. The AST and the tokens are then passed together to
 * inspect. After that, each found directive is printed with its site id, source, position and the
 * exact text it covers, followed by the problems, the fragment problems and the two result flags.
 * A leading --fragment flag switches fragment mode on for every file in the run.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.syntax.ScriptSourceNames;
import groovyjarjarantlr4.v4.runtime.CharStreams;
import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;

/** Does the caller's part for each script: parses and lexes it, then prints what inspect finds. */
public class InspectApply {
    public static void main(String[] args) throws Exception {
        // The flag only counts as the first argument, and the subList starting at 1 then drops it
        // from the file list.
        var fragment = args.length > 0 && args[0].equals("--fragment");
        for (var file : List.of(args).subList(fragment ? 1 : 0, args.length)) {
            var text = Files.readString(Path.of(file));
            var unit = new CompilationUnit();
            var source = unit.addSource(ScriptSourceNames.virtualGroovyName(file), text);
            // Compilation stops at CONVERSION, the phase that builds the AST read through getAST
            // below, so later compiler phases are never run.
            unit.compile(Phases.CONVERSION);
            // The lexer counts code points; the inspector wants String offsets, end exclusive.
            var tokens = new ArrayList<ApplyAstInspector.LiteralToken>();
            // Only StringLiteral tokens are kept, and the stop index is inclusive, hence the +1.
            // For example, in def s = '😀' the literal spans code points 8 to 10 and maps to String
            // offsets 8 to 12, because the emoji takes two chars.
            for (var token : new GroovyLangLexer(CharStreams.fromString(text)).getAllTokens())
                if (token.getType() == GroovyLangLexer.StringLiteral)
                    tokens.add(new ApplyAstInspector.LiteralToken(text.offsetByCodePoints(0, token.getStartIndex()),
                            text.offsetByCodePoints(0, token.getStopIndex() + 1), token.getText(), true));
            // The file path serves as the source id, and the cancellation callback does nothing,
            // so the inspection always runs to completion.
            var result = new ApplyAstInspector().inspect(file, text, source.getAST(), tokens, fragment, () -> {});
            // start and end are String offsets into text, so the substring prints the whole
            // directive as written.
            for (var directive : result.directives())
                System.out.println("directive " + directive.siteId() + " from " + directive.from() + " at "
                        + directive.line() + ":" + directive.column() + ": " + text.substring(directive.start(), directive.end()));
            for (var problem : result.problems()) System.out.println("problem " + describe(problem));
            for (var problem : result.fragmentProblems()) System.out.println("fragment problem " + describe(problem));
            System.out.println("applySeen " + result.applySeen());
            System.out.println("topLevelControlFlowUncertain " + result.topLevelControlFlowUncertain());
        }
    }

    /**
     * Formats one problem as its code, the source it belongs to and its line:column position.
     */
    static String describe(ApplyAstInspector.Problem problem) {
        return problem.code() + " " + problem.sourceId() + " at " + problem.line() + ":" + problem.column();
    }
}
