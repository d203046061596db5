package com.zalnovik.app.ui.screens

// Default item content type: none.
object ProgramListNoKey : Function1<Any?, Any?> {
    /**
     * Always returns null, so these items carry no key or content type.
     */
    override fun invoke(item: Any?): Any?  {
return null 
    }
}
