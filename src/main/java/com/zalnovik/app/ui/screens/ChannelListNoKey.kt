package com.zalnovik.app.ui.screens

// Default item content type: none.
object ChannelListNoKey : Function1<Any?, Any?> {
    /**
     * Always returns null, so these items carry no key or content type.
     */
    override fun invoke(item: Any?): Any?  {
return null 
    }
}
