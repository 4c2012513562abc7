Placeholder engine archive (fs.arc); the engine stand-in reads nothing.
