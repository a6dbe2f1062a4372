// Stand-in for the Paper API: vault block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Vault extends Directional {

    enum State { INACTIVE, ACTIVE, UNLOCKING, EJECTING }

    State getVaultState();

    void setVaultState(State state);
}
