/*
 * Compose ConstraintLayout constrain block that links the start to the referenced element's end
 * and the end to the parent's end, centred vertically in the parent.
 */
package io.tormera.sdk

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class LinkToEndConstraint(val reference: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(reference.end)
            end.linkTo(parent.end)
            centerVerticallyTo(parent)
        }
    }
}
