/*
 * A no-argument callback whose invocation does nothing and returns Unit.
 */
package com.dravetro.app.ui.audit

private class AuditScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
