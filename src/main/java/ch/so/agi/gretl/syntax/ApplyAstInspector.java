/*
 * Finds calls to apply in a parsed Groovy script module and turns each well-formed top-level
 * apply(from: '...') statement into a Directive carrying its source offsets; other apply calls are
 * reported as APPLY_SYNTAX or APPLY_CONTEXT problems. inspect first collects the unlabeled
 * top-level call statements and any script-level apply method or variable. One visitor then walks
 * the script statements and script methods, and after that each helper class, with shared flags
 * telling it which context it is in. Calls that the script or helper class can answer itself are
 * skipped, and ownsHelperApply and matchesParameters decide this for classes by arity and
 * named-options compatibility.
 */
package ch.so.agi.gretl.syntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/** Only source-positioned MethodCallExpression nodes can create a directive. */
public final class ApplyAstInspector {
    /**
     * Holds the full and simple names of every type in LinkedHashMap's hierarchy; a first
     * parameter declared with one of them can receive a Groovy named-argument map.
     */
    private static final Set<String> NAMED_MAP_SUPERTYPES = namedMapSupertypes();

    /**
     * Walks breadth-first through superclasses and interfaces, and seen stops an interface reached
     * by several paths from being processed twice; the result includes pairs such as java.util.Map
     * and Map, and java.lang.Object and Object.
     */
    private static Set<String> namedMapSupertypes() {
        var result = new HashSet<String>();
        var seen = new HashSet<Class<?>>();
        var pending = new ArrayDeque<Class<?>>(); pending.add(LinkedHashMap.class);
        while (!pending.isEmpty()) {
            var type = pending.removeFirst(); if (!seen.add(type)) continue;
            result.add(type.getName()); result.add(type.getSimpleName());
            if (type.getSuperclass() != null) pending.add(type.getSuperclass());
            pending.addAll(Arrays.asList(type.getInterfaces()));
        }
        return Set.copyOf(result);
    }

    /**
     * start and end are character offsets of the whole call, literalStart and literalEnd those of
     * the quoted from token, and line and column are the call's own position; siteId is unique per
     * call within one source because two calls cannot start at the same offset.
     */
    public record Directive(String sourceId, String from, int start, int end, int literalStart, int literalEnd, int line, int column) {
        public String siteId() { return sourceId + "@" + start; }
    }
    public record Problem(String code, String sourceId, int line, int column) {}
    public record Result(List<Directive> directives, List<Problem> problems, boolean applySeen,
                         List<Problem> fragmentProblems, boolean topLevelControlFlowUncertain) {
        /**
         * Assumes no fragment-only problems and no uncertain top-level control flow.
         */
        public Result(List<Directive> directives, List<Problem> problems, boolean applySeen) {
            this(directives, problems, applySeen, List.of(), false);
        }
        /**
         * Treats apply as seen exactly when at least one directive was produced.
         */
        public Result(List<Directive> directives, List<Problem> problems) {
            this(directives, problems, !directives.isEmpty());
        }

        /**
         * List.copyOf makes the lists unmodifiable and throws on a null list or null element.
         */
        public Result { directives = List.copyOf(directives); problems = List.copyOf(problems);
                        fragmentProblems = List.copyOf(fragmentProblems); }
    }
    /**
     * Offsets must be in the same char units that offset produces, because tokens are matched to
     * AST nodes by start offset alone.
     */
    public record LiteralToken(int start, int end, String text, boolean stringLiteral) {}

    public Result inspect(String sourceId, String text, ModuleNode module, List<LiteralToken> tokens,
                          boolean fragment, Runnable checkCancellation) {
        Objects.requireNonNull(sourceId); Objects.requireNonNull(text); Objects.requireNonNull(module);
        Objects.requireNonNull(tokens); Objects.requireNonNull(checkCancellation);
        checkCancellation.run();
        var directives = new ArrayList<Directive>();
        var problems = new ArrayList<Problem>();
        var fragmentProblems = new ArrayList<Problem>();
        // One-element arrays let the anonymous visitor below update state that Java requires to be
        // effectively final.
        var applySeen = new boolean[] { false };
        // The identity-based set matches only these exact statement nodes, so an equal-looking
        // call nested elsewhere is not top-level; labeled statements are left out.
        var top = Collections.<MethodCallExpression>newSetFromMap(new IdentityHashMap<>());
        for (var statement : module.getStatementBlock().getStatements()) {
            if (statement instanceof ExpressionStatement expression
                    && expression.getExpression() instanceof MethodCallExpression call
                    && (statement.getStatementLabels() == null || statement.getStatementLabels().isEmpty())) {
                top.add(call);
            }
        }
        // True when the script declares an apply method or assigns or declares an apply variable
        // at top level, so plain apply calls in script code go to it.
        var scriptOwnApply = module.getMethods().stream().anyMatch(method -> method.getName().equals("apply"))
                || module.getStatementBlock().getStatements().stream()
                        .anyMatch(statement -> statement instanceof ExpressionStatement expression
                                && shadowsApply(expression.getExpression()));
        // Holds the nodes behind scriptOwnApply, methods first; the first one positions the
        // APPLY_CONTEXT problem raised when directives coexist with them.
        var shadow = new ArrayList<ASTNode>();
        // scriptContext stays true while script statements and script methods are walked;
        // helperType names the class being walked afterwards.
        var scriptContext = new boolean[]{ true };
        var helperType = new ClassNode[1];
        for (var method : module.getMethods()) if (method.getName().equals("apply")) shadow.add(method);
        for (var statement : module.getStatementBlock().getStatements())
            if (statement instanceof ExpressionStatement expression
                    && shadowsApply(expression.getExpression()))
                shadow.add(expression.getExpression());
        var visitor = new CodeVisitorSupport() {
            // Unknown or negative node positions are reported as 0.
            void problem(String code, ASTNode node) {
                problems.add(new Problem(code, sourceId,
                        Math.max(0, node.getLineNumber()), Math.max(0, node.getColumnNumber())));
            }
            @Override public void visitMethodCallExpression(MethodCallExpression call) {
                checkCancellation.run();
                var self = call.isImplicitThis()
                        || call.getObjectExpression() instanceof VariableExpression v && v.isThisExpression();
                var named = namedOptions(call);
                // In script code, only calls without named options defer to the script's own
                // apply, so apply(from: 'x') still becomes a directive there and is flagged later
                // at the shadowing node.
                var ordinaryOwnedCall = scriptContext[0] ? scriptOwnApply && !named
                        : ownsHelperApply(helperType[0], call, module, named);
                // The problem always goes into fragmentProblems but only into problems when the
                // source is inspected as a fragment.
                if (self && scriptContext[0] && "defaults".equals(call.getMethodAsString())) {
                    var problem = new Problem("APPLY_DEFAULTS_NOT_ALLOWED", sourceId,
                            Math.max(0, call.getLineNumber()), Math.max(0, call.getColumnNumber()));
                    fragmentProblems.add(problem);
                    if (fragment) problems.add(problem);
                }
                // applySeen is set before any validation, so a rejected apply call still counts as
                // seen.
                if (self && !ordinaryOwnedCall && "apply".equals(call.getMethodAsString())) {
                    applySeen[0] = true;
                    // A directive needs a top-level statement written without this., ?., *. or
                    // explicit generics; anything else, including every call inside a class or
                    // method, gets APPLY_CONTEXT.
                    if (top.contains(call) && call.isImplicitThis() && !call.isSafe() && !call.isSpreadSafe()
                            && !call.isUsingGenerics()) {
                        var args = call.getArguments();
                        // A single non-tuple argument is wrapped so both shapes are checked the
                        // same way.
                        var list = args instanceof TupleExpression tuple ? tuple.getExpressions() : List.of(args);
                        // Exactly one map argument with exactly one entry is accepted; apply(from:
                        // 'a', x: 1) gets APPLY_SYNTAX.
                        if (list.size() == 1 && list.getFirst() instanceof MapExpression map
                                && map.getMapEntryExpressions().size() == 1) {
                            MapEntryExpression entry = map.getMapEntryExpressions().getFirst();
                            Expression value = entry.getValueExpression();
                            // The token is found by comparing its start with the offset of the
                            // value's line and column; no match leaves the literal unquoted and so
                            // rejected.
                            LiteralToken token = tokens.stream().filter(t -> t.start() == offset(text, value.getLineNumber(), value.getColumnNumber()))
                                    .findFirst().orElse(null);
                            // Only single- or double-quoted one-delimiter strings qualify;
                            // triple-quoted and other string forms are rejected.
                            var quoted = token != null && token.stringLiteral()
                                    && (token.text().startsWith("'") || token.text().startsWith("\""))
                                    && !token.text().startsWith("'''") && !token.text().startsWith("\"\"\"");
                            // An interpolated string is not a ConstantExpression and an empty
                            // string is excluded, so both fall to APPLY_SYNTAX.
                            if (entry.getKeyExpression() instanceof ConstantExpression key
                                    && "from".equals(key.getValue())
                                    && value instanceof ConstantExpression constant
                                    && constant.getValue() instanceof String from && !from.isEmpty()
                                    && quoted) {
                                // The call's first and last line and column are turned into
                                // offsets, so start and end span the whole call text.
                                directives.add(new Directive(sourceId, from, offset(text, call.getLineNumber(), call.getColumnNumber()),
                                        offset(text, call.getLastLineNumber(), call.getLastColumnNumber()),
                                        token.start(), token.end(), call.getLineNumber(), call.getColumnNumber()));
                            } else problem("APPLY_SYNTAX", call);
                        } else problem("APPLY_SYNTAX", call);
                    } else problem("APPLY_CONTEXT", call);
                }
                // Continuing into children makes nested calls in arguments and closures get
                // inspected too.
                super.visitMethodCallExpression(call);
            }
        };
        checkCancellation.run();
        module.getStatementBlock().visit(visitor);
        // Script methods are still visited as script context, so defaults calls there are recorded
        // and apply calls there fail the top-level check.
        for (var method : module.getMethods()) if (method.getCode() != null) method.getCode().visit(visitor);
        scriptContext[0] = false;
        for (var type : module.getClasses()) {
            // Script classes are skipped since their code was already walked through the statement
            // block and module methods.
            if (!type.isScript()) {
                helperType[0] = type;
                for (var field : type.getFields()) if (field.getInitialExpression() != null) field.getInitialExpression().visit(visitor);
                for (var initializer : type.getObjectInitializerStatements()) initializer.visit(visitor);
                for (var method : type.getMethods()) if (method.getDeclaringClass() == type && method.getCode() != null) method.getCode().visit(visitor);
                for (var constructor : type.getDeclaredConstructors()) if (constructor.getCode() != null) constructor.getCode().visit(visitor);
            }
        }
        // Reported once, at the first shadowing node, and only when directives exist.
        if (!directives.isEmpty() && !shadow.isEmpty()) visitor.problem("APPLY_CONTEXT", shadow.getFirst());
        checkCancellation.run();
        // Any top-level statement other than an expression or empty statement (for example an if
        // or a loop) marks control flow as uncertain.
        var controlFlow = module.getStatementBlock().getStatements().stream()
                .anyMatch(statement -> !(statement instanceof ExpressionStatement)
                        && !(statement instanceof EmptyStatement));
        return new Result(directives, problems, applySeen[0], fragmentProblems, controlFlow);
    }

    /**
     * Searches breadth-first through the class and its parents in the same module for an apply
     * field or method that could take this call; returns false at once when no class is set.
     */
    private static boolean ownsHelperApply(ClassNode owner, MethodCallExpression call,
                                           ModuleNode module, boolean mapOptions) {
        // A tuple counts its expressions, and any other argument counts as one.
        var count = call.getArguments() instanceof TupleExpression tuple
                ? tuple.getExpressions().size() : 1;
        var seen = new HashSet<String>();
        var unknownParent = false;
        var pending = new ArrayDeque<ClassNode>();
        if (owner != null) pending.add(owner);
        while (!pending.isEmpty()) {
            owner = pending.removeFirst();
            // Comparing by name stops cycles and parents reached twice.
            if (!seen.add(owner.getName())) continue;
            var classBounds = genericBounds(owner.getGenericsTypes());
            // A field named apply with a closure literal is checked by its parameters; one
            // declared as Closure without a literal counts as a match for any arguments.
            for (var field : owner.getFields()) {
                if (field.getName().equals("apply")) {
                    var initializer = field.getInitialExpression();
                    // Casts to Closure or Object are peeled off so a cast closure literal is still
                    // checked.
                    while (initializer instanceof CastExpression cast
                            && Set.of("Closure", "groovy.lang.Closure", "Object", "java.lang.Object")
                                .contains(typeName(cast.getType(), module)))
                        initializer = cast.getExpression();
                    if (initializer instanceof ClosureExpression closure) {
                        var parameters = closure.getParameters();
                        // A closure with no declared parameters accepts zero or one argument; a
                        // null parameter array is treated as empty below.
                        if (parameters != null && parameters.length == 0 && count <= 1) return true;
                        if (matchesParameters(parameters == null ? Parameter.EMPTY_ARRAY : parameters,
                                count, mapOptions, module, classBounds)) return true;
                    } else if (Set.of("groovy.lang.Closure", "Closure").contains(typeName(field.getType(), module)))
                        return true;
                }
            }
            for (var method : owner.getMethods()) {
                if (method.getName().equals("apply") && method.getDeclaringClass() == owner) {
                    // Method type parameters are added after class ones, so a same-named method
                    // bound wins.
                    var bounds = new LinkedHashMap<String, ClassNode>(classBounds);
                    bounds.putAll(genericBounds(method.getGenericsTypes()));
                    if (matchesParameters(method.getParameters(), count, mapOptions, module, bounds)) return true;
                }
            }
            var parents = new ArrayList<ClassNode>(Arrays.asList(owner.getInterfaces()));
            if (owner.getUnresolvedSuperClass() != null) parents.add(owner.getUnresolvedSuperClass());
            for (var parent : parents) {
                var name = typeName(parent, module);
                // The parent is looked up in the module by its name and by its name prefixed with
                // the owner's package.
                var qualified = owner.getPackageName() == null ? name : owner.getPackageName() + "." + name;
                var local = module.getClasses().stream()
                        .filter(type -> type.getName().equals(name) || type.getName().equals(qualified))
                        .findFirst();
                // Parents outside the module other than Object, Script and GretlScript may declare
                // apply, so they are remembered as unknown.
                if (local.isPresent()) pending.addLast(local.get());
                else if (!Set.of("java.lang.Object", "Object", "groovy.lang.Script", "Script",
                        "ch.so.agi.gretl.runtime.groovy.GretlScript", "GretlScript").contains(name))
                    unknownParent = true;
            }
        }
        // With no match found, an unknown parent makes the call count as owned; otherwise it is
        // treated as an apply directive call.
        return unknownParent;
    }

    /**
     * Trailing defaulted parameters and a final array parameter are optional; for (Map m, String s
     * = 'x', Object... rest), required drops 3→2→1, so any count of at least 1 fits.
     */
    private static boolean matchesParameters(Parameter[] parameters, int count, boolean mapOptions,
                                             ModuleNode module, Map<String, ClassNode> bounds) {
        var required = parameters.length;
        while (required > 0 && (parameters[required - 1].hasInitialExpression()
                || required == parameters.length && parameters[required - 1].getType().isArray())) required--;
        var varargs = parameters.length > 0 && parameters[parameters.length - 1].getType().isArray();
        if (count < required || count > parameters.length && !varargs) return false;
        // Without named options, matching arity is enough.
        if (!mapOptions) return true;
        if (parameters.length == 0) return false;
        var type = parameters[0].getType();
        if (type.isArray()) type = type.getComponentType();
        var seen = new HashSet<String>();
        // Type variables are replaced by their bounds, with seen stopping a cycle such as T
        // bounded by U and U by T.
        while (bounds.containsKey(type.getName()) && seen.add(type.getName()))
            type = bounds.get(type.getName());
        var first = typeName(type, module);
        // A typed first parameter naming a class from this module cannot take the named map.
        if (!parameters[0].isDynamicTyped() && module.getClasses().stream()
                .anyMatch(local -> local.getName().equals(first)
                        || local.getNameWithoutPackage().equals(first))) return false;
        return parameters[0].isDynamicTyped() || NAMED_MAP_SUPERTYPES.contains(first);
    }
    /**
     * Maps each type parameter name to its first upper bound, or Object when it has none.
     */
    private static Map<String, ClassNode> genericBounds(GenericsType[] parameters) {
        var bounds = new LinkedHashMap<String, ClassNode>();
        if (parameters != null) for (var parameter : parameters) {
            var upper = parameter.getUpperBounds();
            bounds.put(parameter.getName(), upper == null || upper.length == 0 ? ClassHelper.OBJECT_TYPE : upper[0]);
        }
        return bounds;
    }
    /**
     * Returns the imported type when an import alias equals the name, so with import
     * groovy.lang.Closure as C the name C becomes groovy.lang.Closure.
     */
    private static String typeName(ClassNode type, ModuleNode module) {
        var name = type.getName();
        for (var imported : module.getImports())
            if (Objects.equals(imported.getAlias(), name)) return imported.getType().getName();
        return name;
    }
    /**
     * Named options mean the arguments are a map or a tuple containing one.
     */
    private static boolean namedOptions(MethodCallExpression call) {
        var arguments = call.getArguments();
        return arguments instanceof MapExpression
                || arguments instanceof TupleExpression tuple && tuple.getExpressions().stream()
                        .anyMatch(expression -> expression instanceof MapExpression);
    }

    /**
     * A plain declaration such as def apply = x is also caught by the second check, since
     * DeclarationExpression is a BinaryExpression using =.
     */
    private static boolean shadowsApply(Expression expression) {
        if (expression instanceof DeclarationExpression declaration
                && declaration.isMultipleAssignmentDeclaration()) {
            return declaration.getTupleExpression().getExpressions().stream()
                    .anyMatch(value -> value instanceof VariableExpression variable
                            && variable.getName().equals("apply"));
        }
        return expression instanceof BinaryExpression binary
                && binary.getOperation().getText().equals("=")
                && binary.getLeftExpression() instanceof VariableExpression variable
                && variable.getName().equals("apply");
    }

    private static int offset(String text, int line, int column) {
        // A line past the end of the text yields the text length.
        var start = 0; for (var n = 1; n < line; n++) { var end = text.indexOf('\n', start); if (end < 0) return text.length(); start = end + 1; }
        var end = text.indexOf('\n', start); if (end < 0) end = text.length();
        // The column is clamped between the line start and the line end, so column 0 maps to the
        // line start.
        return text.offsetByCodePoints(start, Math.min(Math.max(0, column - 1), text.codePointCount(start, end)));
    }
}
