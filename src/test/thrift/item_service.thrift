// Small service that the library's own tests call over HTTP.
namespace java ru.renmelix.thrift.testing.sample

struct Item {
    1: string name,
    2: binary data,
    3: i32 count
}

exception ItemNotFound {
    1: string name
}

service ItemService {
    Item getItem(1: string name) throws (1: ItemNotFound notFound),
    i32 countBytes(1: Item item),
    void reset()
}
