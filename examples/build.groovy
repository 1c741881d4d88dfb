// A sample script for InspectApply: two directives, one APPLY_SYNTAX, one APPLY_CONTEXT.
apply(from: 'common.gradle')
apply from: "publishing.gradle"

apply(from: 'db.gradle', to: project)

if (project.hasProperty('extra')) {
    apply(from: 'extra.gradle')
}
