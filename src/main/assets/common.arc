Placeholder engine archive (common.arc); the engine stand-in reads nothing.
