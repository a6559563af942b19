/*
 * Defines the vehicle brands, each with a numeric id, a display name and an optional one-character
 * internal key. Two static lookups map an id or a key back to a constant. Each lookup remembers
 * every answer in a static HashMap, misses included as null, so the linear scan over values() runs
 * at most once per distinct input. Ids have gaps (9, 20, 56 and 59 are unused) and many constants
 * have a null key, so those inputs always resolve to null.
 */
package de.lanvotix.globals;

import java.util.HashMap;
import java.util.Map;

public enum Brand {
  ALFA_ROMEO(1, "Alfa Romeo", "a"),
  _1A(2, "1A", null),
  AVIA(3, "AVIA", null),
  BOSCH(4, "Bosch", "b"),
  CHRYSLER(5, "Chrysler", null),
  CITROEN(6, "Citroen", "c"),
  DAIHATSU(7, "Daihatsu", "d"),
  DODGE(8, "Dodge", null),
  EVOBUS(10, "Evobus", "e"),
  FIAT(11, "Fiat", "F"),
  FORD(12, "Ford", "f"),
  FREI(13, "Frei", null),
  HONDA(14, "Honda", "H"),
  HYUNDAI(15, "Hyundai", "h"),
  IVECO(16, "Iveco", "i"),
  JAGUAR(17, "Jaguar", "j"),
  JEEP(18, "Jeep", null),
  KIA(19, "Kia", "k"),
  LADA(21, "Lada", null),
  LAND_ROVER(22, "Land Rover", "l"),
  LANDMASCHINEN(23, "Landmaschinen", null),
  LINCOLN(24, "Lincoln", null),
  MAN(25, "MAN", "A"),
  MAZDA(26, "Mazda", "M"),
  MEISTERHAFT(27, "Meisterhaft", null),
  MERCEDES_BENZ(28, "Mercedes-Benz", null),
  MITSUBISHI(29, "Mitsubishi", "m"),
  NEOPLAN(30, "Neoplan", null),
  NFZ(31, "NFZ", null),
  NISSAN(32, "Nissan", "n"),
  OPEL(33, "Opel", "o"),
  PEUGEOT(34, "Peugeot", "p"),
  SEAT(35, "Seat", "E"),
  SETRA(36, "Setra", null),
  SKODA(37, "Skoda", "K"),
  SSANGYONG(38, "SsangYong", null),
  SUBARU(39, "Subaru", "s"),
  SUZUKI(40, "Suzuki", "z"),
  VOLVO(41, "Volvo", "v"),
  MASERATI(42, "Maserati", null),
  INFINITI(43, "Infiniti", null),
  TOYOTA(44, "Toyota", null),
  BMW(45, "BMW", "B"),
  MG(46, "MG", "g"),
  ASTON_MARTIN(47, "Aston Martin", null),
  LANCIA(48, "Lancia", "L"),
  KAWASAKI(49, "Kawasaki", null),
  RENAULT(50, "Renault", null),
  ROVER(51, "Rover", "r"),
  SAAB(52, "Saab", "S"),
  VW(53, "VW", "V"),
  DAEWOO(54, "Daewoo", null),
  ISUZU(55, "Isuzu", null),
  SAME_DEUTZ(57, "Same Deutz", "D"),
  PROTON(58, "Proton", "P"),
  BRIXTON(60, "Brixton", "X"),
  ROYAL_ENFIELD(61, "Royal Enfield", "Y"),
  SONSTIGE(62, "[Sonstige]", "x");


  private int id;
  private String name;
  private String internalKey;
  /**
   * Holds one entry per id ever requested, including null for ids that match no constant;
   * containsKey, not a null check on get, is what lets a cached miss skip the scan.
   */
  private static Map<Integer, Brand> cache = new HashMap<>();
  /**
   * Same idea keyed by internal key; keys are case-sensitive, so "F" and "f" resolve to two
   * different constants.
   */
  private static Map<String, Brand> cacheInternalKey = new HashMap<>();

  Brand(int id, String name, String internalKey) {
    this.id = id;
    this.name = name;
    this.internalKey = internalKey;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getInternalKey() {
    return internalKey;
  }

  /**
   * Overload of the generated valueOf(String) that looks up by id instead of constant name.
   * Example: valueOf(9) scans all constants, finds none, stores 9 -> null and returns null; a
   * second call returns null straight from the cache.
   */
  public static Brand valueOf(int id) {
    if (cache.containsKey(id)) {
      return cache.get(id);
    }
    for (Brand brand : values()) {
      if (brand.getId() == id) {
        cache.put(id, brand);
        return brand;
      }
    }
    cache.put(id, null);
    return null;
  }

  /**
   * A null argument is allowed: HashMap accepts a null key, no constant's key equals null, so the
   * result is null and that miss is cached too.
   */
  public static Brand valueOfInternalKey(String id) {
    if (cacheInternalKey.containsKey(id)) {
      return cacheInternalKey.get(id);
    }
    for (Brand brand : values()) {
      // Constants without an internal key are skipped, so a null key never matches and never
      // throws.
      if (brand.getInternalKey() != null && brand.getInternalKey().equals(id)) {
        cacheInternalKey.put(id, brand);
        return brand;
      }
    }
    cacheInternalKey.put(id, null);
    return null;
  }

}
