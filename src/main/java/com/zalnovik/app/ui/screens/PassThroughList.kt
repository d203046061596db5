package com.zalnovik.app.ui.screens

private class PassThroughList : suspend (List<String>, Unit) -> List<String> {
    /**
     * Drops the refresh tick and passes the list on unchanged, so each tick re-sends the same
     * list.
     */
    override suspend fun invoke(p1: List<String>, p2: Unit): List<String> = p1
}
