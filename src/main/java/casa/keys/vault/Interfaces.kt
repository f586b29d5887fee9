package casa.keys.vault
