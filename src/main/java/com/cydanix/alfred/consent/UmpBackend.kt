package com.cydanix.alfred.consent

// Обёртка над UMP SDK; коллбеки получают null при успехе.
interface UmpBackend {
    fun requestInfoUpdate(request: UmpRequest, done: (UmpError?) -> Unit)

    // Два шага: загрузить форму, затем показать загруженную.
    fun loadForm(done: (UmpError?) -> Unit)
    fun hasLoadedForm(): Boolean
    /**
     * Requires a successful loadForm first; each loaded form can be shown once.
     */
    fun showLoadedForm(done: (UmpError?) -> Unit)

    fun loadAndShowFormIfRequired(done: (UmpError?) -> Unit)

    // Форма управления согласием.
    fun showPrivacyOptionsForm(done: (UmpError?) -> Unit)

    fun info(): UmpInfo
    fun reset()

    /**
     * In GoogleUmpBackend, true only while an activity is available; every form call needs one.
     */
    fun hasPresenter(): Boolean
}
