package com.galtenor.lebian.main.io;

// Marker interface
public interface ChunkSink {
}
