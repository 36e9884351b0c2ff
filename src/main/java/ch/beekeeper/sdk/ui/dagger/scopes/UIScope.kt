/*
 * A Dagger scope annotation, retained at runtime, giving scoped bindings one instance per
 * component that carries it.
 */
package ch.beekeeper.sdk.ui.dagger.scopes

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class UIScope
