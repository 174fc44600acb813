package com.gallelio.model.event

/** Posted on EventBus when the saved config changed, so the open chapter is restyled. */
class ReloadDataEvent
