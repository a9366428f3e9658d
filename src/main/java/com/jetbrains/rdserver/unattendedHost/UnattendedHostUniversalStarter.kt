/*
 * Starts the IDE as an unattended remote-dev host by running shared setup and then handing the
 * remaining command line to another starter. premain and start both drop the first argument and
 * strip remote-dev arguments, then pick a delegate from the new first argument, falling back to
 * IdeStarter. start runs UnattendedStarterUtil.start before the subclass hook and the delegate.
 * External command lines are cleaned the same way before processing.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.ports.PortConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

internal open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
    /**
     * Port handed to UnattendedStarterUtil.start; subclasses can override it.
     */
    open val defaultPort: Port = PortConstants.DEFAULT

    override val isHeadless: Boolean = false

    private fun getCleanedArguments(args: List<String>): List<String> {
        // skip first element
        val argsWithoutFirst = args.drop(1)

        // remove arguments related to remote dev
        val cleanedArguments = UnattendedStarterUtil.stripRemoteDevArguments(argsWithoutFirst)
        return cleanedArguments.toList()
    }

    private fun getDelegateStarter(args: List<String>) : ApplicationStarter{
        // An empty list, or a first entry that findStarter does not match, yields a plain
        // IdeStarter.
        return args.getOrNull(0)?.let { com.intellij.ide.findStarter(it) } ?: IdeStarter()
    }

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()

        val cleanedArguments = getCleanedArguments(args)
        val delegate = getDelegateStarter(cleanedArguments)
        delegate.premain(cleanedArguments)
    }

    /**
     * Override this method in an inheritor class to execute some code before delegating start() to the ApplicationStarter
     */
    open suspend fun beforeDelegatingInStart(args: List<String>) {
    }

    override suspend fun start(args: List<String>) {
        // Gets the arguments minus the first entry but before stripping, so it still sees the
        // remote-dev arguments.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))

        val cleanedArguments = getCleanedArguments(args)
        // The hook runs before the delegate is chosen and sees the same cleaned list the delegate
        // gets.
        beforeDelegatingInStart(cleanedArguments)

        val delegate = getDelegateStarter(cleanedArguments)
        if (delegate is ModernApplicationStarter) {
            delegate.start(cleanedArguments)
        }
        else {
            // NOT_IN_EDT keeps the caller's context, ANY_MODALITY runs on EDT under any modality,
            // and any other value runs on plain EDT.
            val context = when (delegate.requiredModality) {
                ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
                ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
                else -> Dispatchers.EDT
            }
            withContext(context) {
                delegate.main(cleanedArguments)
            }
        }
    }

    override fun canProcessExternalCommandLine(): Boolean {
        // Returning true routes external command lines to the override below.
        return true
    }

    /**
     * Override this method in an inheritor class to preprocess command line arguments before calling
     * CommandLineProcessor.processExternalCommandLine()
     */
    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val cleanedArguments = getCleanedArguments(args)
        // Suspends until the processor's future completes and returns its CliResult.
        return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
    }
}
